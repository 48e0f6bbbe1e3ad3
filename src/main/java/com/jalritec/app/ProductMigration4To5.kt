/*
 * Room migration from schema 4 to 5 that adds a nullable imageUrl text column to Product.
 */
package com.jalritec.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ProductMigration4To5 : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Product ADD COLUMN imageUrl TEXT")
    }
}
