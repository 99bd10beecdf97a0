/*
 * Saves and loads dialog passcode rows in the DialogPasscodeConfigDb table through a Room
 * database. Inserts use one insert-or-replace adapter, built in init, that binds each entity
 * column by column. The read and delete methods take a query the caller has already built. Each
 * one copies that query into a raw Room query, prepares it on a borrowed connection, binds its
 * arguments and steps through the results. Result rows become entities through a per-row converter
 * that finds columns by name, so a query may select only some columns as long as hash and salt are
 * among them.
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

import com.dalsaLix.storage.data.locale.db.model.dialog_passcodes.DialogPasscodeDbEntity

@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName"])
class DialogPasscodesDao_Impl(
  __db: RoomDatabase,
) : DialogPasscodesDao() {
  /**
   * Every method here uses this handle to borrow a connection through performBlocking, and no
   * method keeps a connection open between calls.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfDialogPasscodeDbEntity: EntityInsertAdapter<DialogPasscodeDbEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDialogPasscodeDbEntity = object : EntityInsertAdapter<DialogPasscodeDbEntity>() {
      // INSERT OR REPLACE deletes any existing row whose key conflicts with the new one and
      // inserts the new row in its place, so saving an entity again with the same key overwrites
      // it and raises no constraint error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `DialogPasscodeConfigDb` (`userId`,`dialogId`,`type`,`hash`,`salt`,`isUseFingerprint`,`isLocked`,`badPasscodeTries`,`passcodeRetryInMs`,`lastUptimeMillis`,`timeout`,`lastAcceptedTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and must follow the column order in createQuery, so adding
      // or reordering a column means changing both. Booleans are stored as 1 or 0.
      protected override fun bind(statement: SQLiteStatement, entity: DialogPasscodeDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.dialogId)
        statement.bindLong(3, entity.type.toLong())
        statement.bindText(4, entity.hash)
        statement.bindText(5, entity.salt)
        statement.bindLong(6, if (entity.isUseFingerprint) 1L else 0L)
        statement.bindLong(7, if (entity.isLocked) 1L else 0L)
        statement.bindLong(8, entity.badPasscodeTries.toLong())
        statement.bindLong(9, entity.passcodeRetryInMs)
        statement.bindLong(10, entity.lastUptimeMillis)
        // timeout and lastAcceptedTime are Int fields widened to Long here and narrowed with toInt
        // on read, so they come back unchanged.
        statement.bindLong(11, entity.timeout.toLong())
        statement.bindLong(12, entity.lastAcceptedTime.toLong())
      }
    }
  }

  /**
   * Writes the whole list inside one write transaction, so if any insert throws, none of the batch
   * is kept. An empty list writes nothing.
   */
  override fun insertOrReplace(data: List<DialogPasscodeDbEntity>) {
    performBlocking(__db, false, true) { connection ->
      __insertAdapterOfDialogPasscodeDbEntity.insert(connection, data)
    }
  }

  /**
   * Runs the caller's SELECT and maps each row with entityStatementConverter, in the order SQLite
   * returns them. A query with no rows gives an empty list. The query is first copied into a
   * RoomSQLiteQuery so that its bound arguments can be replayed on the connection's own prepared
   * statement.
   */
  override fun getUserData(query: SupportSQLiteQuery): List<DialogPasscodeDbEntity> {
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
        // Runs even if binding or row conversion throws, so the statement is never left open.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first column of the first row the caller's statement yields, read as a Long and
   * narrowed to Int, or 0 if it yields no row. For example, a statement whose single row holds 3
   * gives 3.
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
   * Reads a single value in the same way as deleteUserDataByPrimaryKeys, so the result depends
   * wholly on the SQL the caller passes.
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
   * Called once per row, so the name lookups repeat for every row. A column missing from the
   * result (index -1) falls back to 0 or false. The exceptions are hash and salt, which are
   * non-null Strings with no default, so error throws IllegalStateException when either is
   * missing.
   */
  private fun SQLiteStatement.entityStatementConverter(): DialogPasscodeDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(this, "userId")
    val _columnIndexOfDialogId: Int = getColumnIndex(this, "dialogId")
    val _columnIndexOfType: Int = getColumnIndex(this, "type")
    val _columnIndexOfHash: Int = getColumnIndex(this, "hash")
    val _columnIndexOfSalt: Int = getColumnIndex(this, "salt")
    val _columnIndexOfUseFingerprint: Int = getColumnIndex(this, "isUseFingerprint")
    val _columnIndexOfIsLocked: Int = getColumnIndex(this, "isLocked")
    val _columnIndexOfBadPasscodeTries: Int = getColumnIndex(this, "badPasscodeTries")
    val _columnIndexOfPasscodeRetryInMs: Int = getColumnIndex(this, "passcodeRetryInMs")
    val _columnIndexOfLastUptimeMillis: Int = getColumnIndex(this, "lastUptimeMillis")
    val _columnIndexOfTimeout: Int = getColumnIndex(this, "timeout")
    val _columnIndexOfLastAcceptedTime: Int = getColumnIndex(this, "lastAcceptedTime")
    val _result: DialogPasscodeDbEntity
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
    val _tmpType: Int
    if (_columnIndexOfType == -1) {
      _tmpType = 0
    } else {
      _tmpType = getLong(_columnIndexOfType).toInt()
    }
    val _tmpHash: String
    if (_columnIndexOfHash == -1) {
      error("Missing column 'hash' for a NON-NULL value, column not found in result.")
    } else {
      _tmpHash = getText(_columnIndexOfHash)
    }
    val _tmpSalt: String
    if (_columnIndexOfSalt == -1) {
      error("Missing column 'salt' for a NON-NULL value, column not found in result.")
    } else {
      _tmpSalt = getText(_columnIndexOfSalt)
    }
    val _tmpUseFingerprint: Boolean
    if (_columnIndexOfUseFingerprint == -1) {
      _tmpUseFingerprint = false
    } else {
      val _tmp: Int
      _tmp = getLong(_columnIndexOfUseFingerprint).toInt()
      // Any nonzero value counts as true, so a stored 2 reads as true.
      _tmpUseFingerprint = _tmp != 0
    }
    val _tmpIsLocked: Boolean
    if (_columnIndexOfIsLocked == -1) {
      _tmpIsLocked = false
    } else {
      val _tmp_1: Int
      _tmp_1 = getLong(_columnIndexOfIsLocked).toInt()
      _tmpIsLocked = _tmp_1 != 0
    }
    val _tmpBadPasscodeTries: Int
    if (_columnIndexOfBadPasscodeTries == -1) {
      _tmpBadPasscodeTries = 0
    } else {
      _tmpBadPasscodeTries = getLong(_columnIndexOfBadPasscodeTries).toInt()
    }
    val _tmpPasscodeRetryInMs: Long
    if (_columnIndexOfPasscodeRetryInMs == -1) {
      _tmpPasscodeRetryInMs = 0L
    } else {
      _tmpPasscodeRetryInMs = getLong(_columnIndexOfPasscodeRetryInMs)
    }
    val _tmpLastUptimeMillis: Long
    if (_columnIndexOfLastUptimeMillis == -1) {
      _tmpLastUptimeMillis = 0L
    } else {
      _tmpLastUptimeMillis = getLong(_columnIndexOfLastUptimeMillis)
    }
    val _tmpTimeout: Int
    if (_columnIndexOfTimeout == -1) {
      _tmpTimeout = 0
    } else {
      _tmpTimeout = getLong(_columnIndexOfTimeout).toInt()
    }
    val _tmpLastAcceptedTime: Int
    if (_columnIndexOfLastAcceptedTime == -1) {
      _tmpLastAcceptedTime = 0
    } else {
      _tmpLastAcceptedTime = getLong(_columnIndexOfLastAcceptedTime).toInt()
    }
    _result = DialogPasscodeDbEntity(_tmpUserId, _tmpDialogId, _tmpType, _tmpHash, _tmpSalt,
        _tmpUseFingerprint, _tmpIsLocked, _tmpBadPasscodeTries, _tmpPasscodeRetryInMs,
        _tmpLastUptimeMillis, _tmpTimeout, _tmpLastAcceptedTime)
    return _result
  }

  companion object {
    /**
     * Empty because every field maps directly to an INTEGER or TEXT column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
