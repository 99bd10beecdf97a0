/*
 * Saves and loads per-dialog translation settings in the DialogTranslationSettingsDb table through
 * a Room database. Writes use an insert-or-replace adapter that is built once and run as one
 * transaction per list. Reads and deletes run a query built by the caller: the query is copied
 * into a raw Room query, prepared on a borrowed connection, bound and stepped. Result rows are
 * rebuilt by a converter that looks up columns by name. Missing columns fall back to defaults,
 * except the outgoing target language code, which must be present.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndex
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass

import com.dalsaLix.storage.data.locale.db.model.translation.DialogTranslationDbEntity

@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName"])
class DialogTranslationsDao_Impl(
  __db: RoomDatabase,
) : DialogTranslationsDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfDialogTranslationDbEntity: EntityInsertAdapter<DialogTranslationDbEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDialogTranslationDbEntity = object : EntityInsertAdapter<DialogTranslationDbEntity>() {
      // A row whose key conflicts with an existing row replaces that row, so saving the same key
      // twice overwrites the first save and does not fail.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `DialogTranslationSettingsDb` (`userId`,`dialogId`,`isInTextTranslateEnabled`,`inTextTranslateTargetLangCode`,`isOutTextTranslateEnabled`,`outTextTranslateTargetLangCode`) VALUES (?,?,?,?,?,?)"

      // Index order must match the column list in createQuery. inTextTranslateTargetLangCode is
      // nullable and is written as SQL NULL when absent. outTextTranslateTargetLangCode is
      // non-null and is always bound as text.
      protected override fun bind(statement: SQLiteStatement, entity: DialogTranslationDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.dialogId)
        statement.bindLong(3, if (entity.isInTextTranslateEnabled) 1L else 0L)
        val _tmpInTextTranslateTargetLangCode: String? = entity.inTextTranslateTargetLangCode
        if (_tmpInTextTranslateTargetLangCode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpInTextTranslateTargetLangCode)
        }
        statement.bindLong(5, if (entity.isOutTextTranslateEnabled) 1L else 0L)
        statement.bindText(6, entity.outTextTranslateTargetLangCode)
      }
    }
  }

  /**
   * The single write transaction means either every entity in the list is stored or, if one insert
   * throws, none of them is.
   */
  override fun insertOrReplace(data: List<DialogTranslationDbEntity>) {
    performBlocking(__db, false, true) { connection ->
      __insertAdapterOfDialogTranslationDbEntity.insert(connection, data)
    }
  }

  /**
   * Maps every row of the caller's SELECT with entityStatementConverter and returns an empty list
   * when there are no rows. The statement is closed in finally even when conversion throws.
   */
  override fun getUserData(query: SupportSQLiteQuery): List<DialogTranslationDbEntity> {
    val _rawStmt = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    return performBlocking(__db, true, false) { connection ->
      val _stmt = connection.prepare(_rawStmt.sql)
      try {
        _rawStmt.getBindingFunction().invoke(_stmt)
        buildList {
          while (_stmt.step()) {
            add(_stmt.entityStatementConverter())
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first column of the first result row as an Int, or 0 when the statement returns no
   * row. The meaning of that number comes entirely from the SQL the caller supplies.
   */
  override fun deleteUserDataByPrimaryKeys(query: SupportSQLiteQuery): Int {
    val _rawStmt = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    return performBlocking(__db, true, false) { connection ->
      val _stmt = connection.prepare(_rawStmt.sql)
      try {
        _rawStmt.getBindingFunction().invoke(_stmt)
        if (_stmt.step()) {
          _stmt.getLong(0).toInt()
        } else {
          0
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single value in the same way as deleteUserDataByPrimaryKeys, including the 0 fallback
   * when there is no row.
   */
  override fun clearUserData(query: SupportSQLiteQuery): Int {
    val _rawStmt = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    return performBlocking(__db, true, false) { connection ->
      val _stmt = connection.prepare(_rawStmt.sql)
      try {
        _rawStmt.getBindingFunction().invoke(_stmt)
        if (_stmt.step()) {
          _stmt.getLong(0).toInt()
        } else {
          0
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs once per row. For example, a query that selects only userId and
   * outTextTranslateTargetLangCode yields dialogId 0, both flags false and a null
   * inTextTranslateTargetLangCode. Without outTextTranslateTargetLangCode, error throws
   * IllegalStateException.
   */
  private fun SQLiteStatement.entityStatementConverter(): DialogTranslationDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(this, "userId")
    val _columnIndexOfDialogId: Int = getColumnIndex(this, "dialogId")
    val _columnIndexOfIsInTextTranslateEnabled: Int = getColumnIndex(this,
        "isInTextTranslateEnabled")
    val _columnIndexOfInTextTranslateTargetLangCode: Int = getColumnIndex(this,
        "inTextTranslateTargetLangCode")
    val _columnIndexOfIsOutTextTranslateEnabled: Int = getColumnIndex(this,
        "isOutTextTranslateEnabled")
    val _columnIndexOfOutTextTranslateTargetLangCode: Int = getColumnIndex(this,
        "outTextTranslateTargetLangCode")
    val _result: DialogTranslationDbEntity
    val _tmpUserId: Long
    if (_columnIndexOfUserId == -1) {
      _tmpUserId = 0L
    } else {
      _tmpUserId = getLong(_columnIndexOfUserId)
    }
    val _tmpDialogId: Long
    if (_columnIndexOfDialogId == -1) {
      _tmpDialogId = 0L
    } else {
      _tmpDialogId = getLong(_columnIndexOfDialogId)
    }
    val _tmpIsInTextTranslateEnabled: Boolean
    if (_columnIndexOfIsInTextTranslateEnabled == -1) {
      _tmpIsInTextTranslateEnabled = false
    } else {
      val _tmp: Int
      _tmp = getLong(_columnIndexOfIsInTextTranslateEnabled).toInt()
      // Any nonzero stored value reads as true and only 0 reads as false.
      _tmpIsInTextTranslateEnabled = _tmp != 0
    }
    val _tmpInTextTranslateTargetLangCode: String?
    if (_columnIndexOfInTextTranslateTargetLangCode == -1 || isNull(_columnIndexOfInTextTranslateTargetLangCode)) {
      _tmpInTextTranslateTargetLangCode = null
    } else {
      _tmpInTextTranslateTargetLangCode = getText(_columnIndexOfInTextTranslateTargetLangCode)
    }
    val _tmpIsOutTextTranslateEnabled: Boolean
    if (_columnIndexOfIsOutTextTranslateEnabled == -1) {
      _tmpIsOutTextTranslateEnabled = false
    } else {
      val _tmp_1: Int
      _tmp_1 = getLong(_columnIndexOfIsOutTextTranslateEnabled).toInt()
      _tmpIsOutTextTranslateEnabled = _tmp_1 != 0
    }
    val _tmpOutTextTranslateTargetLangCode: String
    if (_columnIndexOfOutTextTranslateTargetLangCode == -1) {
      error("Missing column 'outTextTranslateTargetLangCode' for a NON-NULL value, column not found in result.")
    } else {
      _tmpOutTextTranslateTargetLangCode = getText(_columnIndexOfOutTextTranslateTargetLangCode)
    }
    _result = DialogTranslationDbEntity(_tmpUserId, _tmpDialogId, _tmpIsInTextTranslateEnabled,
        _tmpInTextTranslateTargetLangCode, _tmpIsOutTextTranslateEnabled,
        _tmpOutTextTranslateTargetLangCode)
    return _result
  }

  companion object {
    /**
     * Empty because all six fields are stored directly as INTEGER or TEXT.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
