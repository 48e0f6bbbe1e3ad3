/*
 * Room migration from schema 2 to 3 that adds a nullable integer reference column to Product.
 */
package com.jalritec.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProductMigration2To3 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Product ADD COLUMN reference INTEGER")
    }
}
