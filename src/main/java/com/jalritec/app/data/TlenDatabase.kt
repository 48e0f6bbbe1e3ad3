/*
 * Room database base class that exposes the catalog DAO through catalog().
 */
package com.jalritec.app.data

import androidx.room.RoomDatabase

abstract class TlenDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
}
