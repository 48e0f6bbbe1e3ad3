/*
 * Room migration from schema 1 to 2 that adds the nullable presentation text and demoImage integer
 * columns to Product.
 */
package com.jalritec.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProductMigration1To2 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Product ADD COLUMN presentation TEXT")
        db.execSQL("ALTER TABLE Product ADD COLUMN demoImage INTEGER")
    }
}
