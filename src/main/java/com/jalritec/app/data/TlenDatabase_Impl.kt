/*
 * Implements the Room database over a single Product table. An open delegate creates or drops the
 * table, stores the schema identity hash in room_master_table, and on open checks that the on-disk
 * Product columns match the expected ones. Each open also starts the invalidation tracker, which
 * watches only Product, so observers are notified after writes to it. The CatalogDao is built
 * lazily on the first catalog() call and then reused. This class supplies no auto-migrations.
 */
package com.jalritec.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TlenDatabase_Impl : TlenDatabase() {
  /**
   * One CatalogDao_Impl per database instance; Kotlin's default synchronized lazy means concurrent
   * first calls still create only one.
   */
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 7 and the identity hash let Room tell whether an existing file matches this schema;
    // the third argument is Room's legacy identity hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "bdd3bbb7640e360ac07a93dc3d20e586", "131b3969b5ab5d51d885ec4fa7f5f55d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns declared NOT NULL must always hold a value, and all other columns accept NULL;
        // id is an INTEGER PRIMARY KEY, so it aliases SQLite's rowid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Product` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `estimated` INTEGER NOT NULL, `updated` TEXT, `presentation` TEXT, `demoImage` INTEGER, `reference` INTEGER, `businessId` INTEGER, `stock` INTEGER, `imageUrl` TEXT, `purchaseBusinessId` INTEGER, `purchaseBusinessName` TEXT, `barcode` TEXT, `sku` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 must carry the same hash passed to the delegate above, or a later open sees the
        // file as a different schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bdd3bbb7640e360ac07a93dc3d20e586')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Product`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so change tracking for Product is ready before the first observed
        // query.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Drops full-text-search sync triggers before a migration changes tables; this schema
        // defines no FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProduct: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, declared type, notNull, primary-key position (1 for id, 0 for
        // non-key columns), default value and origin.
        _columnsProduct.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("estimated", TableInfo.Column("estimated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("updated", TableInfo.Column("updated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("presentation", TableInfo.Column("presentation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("demoImage", TableInfo.Column("demoImage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("reference", TableInfo.Column("reference", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("businessId", TableInfo.Column("businessId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("stock", TableInfo.Column("stock", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("purchaseBusinessId", TableInfo.Column("purchaseBusinessId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("purchaseBusinessName", TableInfo.Column("purchaseBusinessName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("sku", TableInfo.Column("sku", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProduct: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProduct: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProduct: TableInfo = TableInfo("Product", _columnsProduct, _foreignKeysProduct, _indicesProduct)
        // Reads the table's actual columns, foreign keys and indices from the open connection.
        val _existingProduct: TableInfo = read(connection, "Product")
        // Any difference in a column's type, nullability or key position, or an added or absent
        // column, fails validation. The message then shows both the expected and the found
        // description.
        if (!_infoProduct.equals(_existingProduct)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Product(com.jalritec.app.data.Product).
              | Expected:
              |""".trimMargin() + _infoProduct + """
              |
              | Found:
              |""".trimMargin() + _existingProduct)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because there are no shadow tables or views; only Product is tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Product")
  }

  public override fun clearAllTables() {
    // The false argument means Product has no foreign keys to account for while clearing.
    super.performClear(false, "Product")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the converters CatalogDao_Impl reports it needs, keyed by the DAO class.
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Always returns an empty list, so the specs map passed in is not used.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO, and later calls return the same instance.
   */
  public override fun catalog(): CatalogDao = _catalogDao.value
}
