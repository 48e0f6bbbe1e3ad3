/*
 * Room migration from schema 5 to 6 that adds the purchaseBusinessId and purchaseBusinessName
 * columns to Product, both null on existing rows.
 */
package com.jalritec.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProductMigration5To6 : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Product ADD COLUMN purchaseBusinessId INTEGER")
        db.execSQL("ALTER TABLE Product ADD COLUMN purchaseBusinessName TEXT")
    }
}
