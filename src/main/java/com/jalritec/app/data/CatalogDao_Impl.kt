package com.jalritec.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:function-naming", "SUSPICIOUS_CHANGE_OF_VAL_TO_VAL_AFTER_CHECK_CAST")
class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfProduct: EntityUpsertAdapter<Product>
  init {
    this.__db = __db
    this.__upsertAdapterOfProduct = EntityUpsertAdapter<Product>(object : EntityInsertAdapter<Product>() {
      protected override fun createQuery(): String = "INSERT INTO `Product` (`id`,`name`,`category`,`estimated`,`updated`,`presentation`,`demoImage`,`reference`,`businessId`,`stock`,`imageUrl`,`purchaseBusinessId`,`purchaseBusinessName`,`barcode`,`sku`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Product) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindLong(4, entity.estimated)
        val _tmpUpdated: String? = entity.updated
        if (_tmpUpdated == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUpdated)
        }
        val _tmpPresentation: String? = entity.presentation
        if (_tmpPresentation == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPresentation)
        }
        val _tmpDemoImage: Int? = entity.demoImage
        if (_tmpDemoImage == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDemoImage.toLong())
        }
        val _tmpReference: Long? = entity.reference
        if (_tmpReference == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReference)
        }
        val _tmpBusinessId: Long? = entity.businessId
        if (_tmpBusinessId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpBusinessId)
        }
        val _tmpStock: Int? = entity.stock
        if (_tmpStock == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpStock.toLong())
        }
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpImageUrl)
        }
        val _tmpPurchaseBusinessId: Long? = entity.purchaseBusinessId
        if (_tmpPurchaseBusinessId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpPurchaseBusinessId)
        }
        val _tmpPurchaseBusinessName: String? = entity.purchaseBusinessName
        if (_tmpPurchaseBusinessName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPurchaseBusinessName)
        }
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpBarcode)
        }
        val _tmpSku: String? = entity.sku
        if (_tmpSku == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSku)
        }
      }
    },
        object : EntityDeleteOrUpdateAdapter<Product>() {
      protected override fun createQuery(): String = "UPDATE `Product` SET `id` = ?,`name` = ?,`category` = ?,`estimated` = ?,`updated` = ?,`presentation` = ?,`demoImage` = ?,`reference` = ?,`businessId` = ?,`stock` = ?,`imageUrl` = ?,`purchaseBusinessId` = ?,`purchaseBusinessName` = ?,`barcode` = ?,`sku` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Product) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.category)
        statement.bindLong(4, entity.estimated)
        val _tmpUpdated: String? = entity.updated
        if (_tmpUpdated == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUpdated)
        }
        val _tmpPresentation: String? = entity.presentation
        if (_tmpPresentation == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPresentation)
        }
        val _tmpDemoImage: Int? = entity.demoImage
        if (_tmpDemoImage == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDemoImage.toLong())
        }
        val _tmpReference: Long? = entity.reference
        if (_tmpReference == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReference)
        }
        val _tmpBusinessId: Long? = entity.businessId
        if (_tmpBusinessId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpBusinessId)
        }
        val _tmpStock: Int? = entity.stock
        if (_tmpStock == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpStock.toLong())
        }
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpImageUrl)
        }
        val _tmpPurchaseBusinessId: Long? = entity.purchaseBusinessId
        if (_tmpPurchaseBusinessId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpPurchaseBusinessId)
        }
        val _tmpPurchaseBusinessName: String? = entity.purchaseBusinessName
        if (_tmpPurchaseBusinessName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPurchaseBusinessName)
        }
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpBarcode)
        }
        val _tmpSku: String? = entity.sku
        if (_tmpSku == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSku)
        }
        statement.bindLong(16, entity.id)
      }
    }
    )
  }

  public override suspend fun store(products: List<Product>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfProduct.upsert(_connection, products)
  }

  public override suspend fun search(query: String, businessId: Long?): List<Product> {
    val _sql: String = "SELECT * FROM Product WHERE (businessId IS ? OR (businessId IS NULL AND purchaseBusinessId = ?))\n" +
            "        AND (trim(coalesce(imageUrl, '')) <> '' OR demoImage BETWEEN 0 AND 24)\n" +
            "        AND name LIKE '%' || ? || '%' ORDER BY name LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (businessId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, businessId)
        }
        _argIndex = 2
        if (businessId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, businessId)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfEstimated: Int = getColumnIndexOrThrow(_stmt, "estimated")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfPresentation: Int = getColumnIndexOrThrow(_stmt, "presentation")
        val _columnIndexOfDemoImage: Int = getColumnIndexOrThrow(_stmt, "demoImage")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPurchaseBusinessId: Int = getColumnIndexOrThrow(_stmt, "purchaseBusinessId")
        val _columnIndexOfPurchaseBusinessName: Int = getColumnIndexOrThrow(_stmt, "purchaseBusinessName")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpEstimated: Long
          _tmpEstimated = _stmt.getLong(_columnIndexOfEstimated)
          val _tmpUpdated: String?
          if (_stmt.isNull(_columnIndexOfUpdated)) {
            _tmpUpdated = null
          } else {
            _tmpUpdated = _stmt.getText(_columnIndexOfUpdated)
          }
          val _tmpPresentation: String?
          if (_stmt.isNull(_columnIndexOfPresentation)) {
            _tmpPresentation = null
          } else {
            _tmpPresentation = _stmt.getText(_columnIndexOfPresentation)
          }
          val _tmpDemoImage: Int?
          if (_stmt.isNull(_columnIndexOfDemoImage)) {
            _tmpDemoImage = null
          } else {
            _tmpDemoImage = _stmt.getLong(_columnIndexOfDemoImage).toInt()
          }
          val _tmpReference: Long?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getLong(_columnIndexOfReference)
          }
          val _tmpBusinessId: Long?
          if (_stmt.isNull(_columnIndexOfBusinessId)) {
            _tmpBusinessId = null
          } else {
            _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          }
          val _tmpStock: Int?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpPurchaseBusinessId: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseBusinessId)) {
            _tmpPurchaseBusinessId = null
          } else {
            _tmpPurchaseBusinessId = _stmt.getLong(_columnIndexOfPurchaseBusinessId)
          }
          val _tmpPurchaseBusinessName: String?
          if (_stmt.isNull(_columnIndexOfPurchaseBusinessName)) {
            _tmpPurchaseBusinessName = null
          } else {
            _tmpPurchaseBusinessName = _stmt.getText(_columnIndexOfPurchaseBusinessName)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          _item = Product(_tmpId,_tmpName,_tmpCategory,_tmpEstimated,_tmpUpdated,_tmpPresentation,_tmpDemoImage,_tmpReference,_tmpBusinessId,_tmpStock,_tmpImageUrl,_tmpPurchaseBusinessId,_tmpPurchaseBusinessName,_tmpBarcode,_tmpSku)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchCategories(query: String, categories: List<String>): List<Product> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM Product WHERE businessId IS NULL AND category IN (")
    val _inputSize: Int = categories.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND (trim(coalesce(imageUrl, '')) <> '' OR demoImage BETWEEN 0 AND 24)")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND name LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' ORDER BY name LIMIT 50")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in categories) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfEstimated: Int = getColumnIndexOrThrow(_stmt, "estimated")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfPresentation: Int = getColumnIndexOrThrow(_stmt, "presentation")
        val _columnIndexOfDemoImage: Int = getColumnIndexOrThrow(_stmt, "demoImage")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPurchaseBusinessId: Int = getColumnIndexOrThrow(_stmt, "purchaseBusinessId")
        val _columnIndexOfPurchaseBusinessName: Int = getColumnIndexOrThrow(_stmt, "purchaseBusinessName")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Product
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpEstimated: Long
          _tmpEstimated = _stmt.getLong(_columnIndexOfEstimated)
          val _tmpUpdated: String?
          if (_stmt.isNull(_columnIndexOfUpdated)) {
            _tmpUpdated = null
          } else {
            _tmpUpdated = _stmt.getText(_columnIndexOfUpdated)
          }
          val _tmpPresentation: String?
          if (_stmt.isNull(_columnIndexOfPresentation)) {
            _tmpPresentation = null
          } else {
            _tmpPresentation = _stmt.getText(_columnIndexOfPresentation)
          }
          val _tmpDemoImage: Int?
          if (_stmt.isNull(_columnIndexOfDemoImage)) {
            _tmpDemoImage = null
          } else {
            _tmpDemoImage = _stmt.getLong(_columnIndexOfDemoImage).toInt()
          }
          val _tmpReference: Long?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getLong(_columnIndexOfReference)
          }
          val _tmpBusinessId: Long?
          if (_stmt.isNull(_columnIndexOfBusinessId)) {
            _tmpBusinessId = null
          } else {
            _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          }
          val _tmpStock: Int?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpPurchaseBusinessId: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseBusinessId)) {
            _tmpPurchaseBusinessId = null
          } else {
            _tmpPurchaseBusinessId = _stmt.getLong(_columnIndexOfPurchaseBusinessId)
          }
          val _tmpPurchaseBusinessName: String?
          if (_stmt.isNull(_columnIndexOfPurchaseBusinessName)) {
            _tmpPurchaseBusinessName = null
          } else {
            _tmpPurchaseBusinessName = _stmt.getText(_columnIndexOfPurchaseBusinessName)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          _item_1 = Product(_tmpId,_tmpName,_tmpCategory,_tmpEstimated,_tmpUpdated,_tmpPresentation,_tmpDemoImage,_tmpReference,_tmpBusinessId,_tmpStock,_tmpImageUrl,_tmpPurchaseBusinessId,_tmpPurchaseBusinessName,_tmpBarcode,_tmpSku)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun productsById(ids: List<Long>): List<Product> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM Product WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfEstimated: Int = getColumnIndexOrThrow(_stmt, "estimated")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfPresentation: Int = getColumnIndexOrThrow(_stmt, "presentation")
        val _columnIndexOfDemoImage: Int = getColumnIndexOrThrow(_stmt, "demoImage")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfPurchaseBusinessId: Int = getColumnIndexOrThrow(_stmt, "purchaseBusinessId")
        val _columnIndexOfPurchaseBusinessName: Int = getColumnIndexOrThrow(_stmt, "purchaseBusinessName")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Product
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpEstimated: Long
          _tmpEstimated = _stmt.getLong(_columnIndexOfEstimated)
          val _tmpUpdated: String?
          if (_stmt.isNull(_columnIndexOfUpdated)) {
            _tmpUpdated = null
          } else {
            _tmpUpdated = _stmt.getText(_columnIndexOfUpdated)
          }
          val _tmpPresentation: String?
          if (_stmt.isNull(_columnIndexOfPresentation)) {
            _tmpPresentation = null
          } else {
            _tmpPresentation = _stmt.getText(_columnIndexOfPresentation)
          }
          val _tmpDemoImage: Int?
          if (_stmt.isNull(_columnIndexOfDemoImage)) {
            _tmpDemoImage = null
          } else {
            _tmpDemoImage = _stmt.getLong(_columnIndexOfDemoImage).toInt()
          }
          val _tmpReference: Long?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getLong(_columnIndexOfReference)
          }
          val _tmpBusinessId: Long?
          if (_stmt.isNull(_columnIndexOfBusinessId)) {
            _tmpBusinessId = null
          } else {
            _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          }
          val _tmpStock: Int?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpPurchaseBusinessId: Long?
          if (_stmt.isNull(_columnIndexOfPurchaseBusinessId)) {
            _tmpPurchaseBusinessId = null
          } else {
            _tmpPurchaseBusinessId = _stmt.getLong(_columnIndexOfPurchaseBusinessId)
          }
          val _tmpPurchaseBusinessName: String?
          if (_stmt.isNull(_columnIndexOfPurchaseBusinessName)) {
            _tmpPurchaseBusinessName = null
          } else {
            _tmpPurchaseBusinessName = _stmt.getText(_columnIndexOfPurchaseBusinessName)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          _item_1 = Product(_tmpId,_tmpName,_tmpCategory,_tmpEstimated,_tmpUpdated,_tmpPresentation,_tmpDemoImage,_tmpReference,_tmpBusinessId,_tmpStock,_tmpImageUrl,_tmpPurchaseBusinessId,_tmpPurchaseBusinessName,_tmpBarcode,_tmpSku)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
