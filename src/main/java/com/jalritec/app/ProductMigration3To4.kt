/*
 * Room migration from schema 3 to 4 that adds nullable integer businessId and stock columns to
 * Product, so existing rows get null.
 */
package com.jalritec.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProductMigration3To4 : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Product ADD COLUMN businessId INTEGER")
        db.execSQL("ALTER TABLE Product ADD COLUMN stock INTEGER")
    }
}
