/*
 * Room migration from schema 6 to 7 that adds nullable barcode and sku text columns to Product.
 */
package com.jalritec.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProductMigration6To7 : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Product ADD COLUMN barcode TEXT")
        db.execSQL("ALTER TABLE Product ADD COLUMN sku TEXT")
    }
}
