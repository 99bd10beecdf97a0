/*
 * Writes and reads recent-dialog rows in the HistoryDialogDb table through Room. One insert
 * adapter, created in init, binds five columns per entity into an INSERT OR REPLACE statement,
 * storing isPinned as 1 or 0. The query methods copy a caller-built SupportSQLiteQuery, replay its
 * bindings on a freshly prepared statement and close that statement in a finally block.
 * getUserData turns each result row into an entity through the private converter, while the two
 * count-style methods read only one value. All database work runs inside performBlocking, so these
 * methods block the calling thread until it finishes.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndex
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery

import com.dalsaLix.storage.data.locale.db.model.recent_dialogs.RecentDialogDbEntity

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class RecentDialogsDao_Impl(
  __db: RoomDatabase,
) : RecentDialogsDao() {
  private val __db: RoomDatabase

  /**
   * Created once in init; insertOrReplace reuses it for every batch.
   */
  private val __insertAdapterOfRecentDialogDbEntity: EntityInsertAdapter<RecentDialogDbEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfRecentDialogDbEntity = object :
        EntityInsertAdapter<RecentDialogDbEntity>() {
      // A new row that clashes with a stored row on a unique or primary key replaces it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `HistoryDialogDb` (`userId`,`dialogId`,`userName`,`creationDate`,`isPinned`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentDialogDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.dialogId)
        statement.bindText(3, entity.userName)
        statement.bindLong(4, entity.creationDate)
        // SQLite has no boolean column, so true is written as 1 and false as 0.
        val _tmp: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * Runs in one write transaction, so either every entity in the list is stored or none is.
   */
  public override fun insertOrReplace(data: List<RecentDialogDbEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfRecentDialogDbEntity.insert(_connection, data)
  }

  public override fun getUserData(query: SupportSQLiteQuery): List<RecentDialogDbEntity> {
    // Copying gives a RoomRawQuery whose binding function can be replayed on the statement
    // prepared inside the block.
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        // Each step moves to the next row; when nothing matches, the list stays empty.
        buildList {
          while (_stmt.step()) {
            add(__entityStatementConverter_comIMeStorageDataLocaleDbModelRecentDialogsRecentDialogDbEntity(_stmt))
          }
        }
      } finally {
        // Closing in finally frees the statement even when binding, stepping or a missing column
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Takes column 0 of the first row only, as an Int, and falls back to 0 when the statement
   * returns no row.
   */
  public override fun deleteUserDataByPrimaryKeys(query: SupportSQLiteQuery): Int {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-value read: the first column of the first row, or 0 if there is none.
   */
  public override fun clearUserData(query: SupportSQLiteQuery): Int {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Columns are found by name. Absent userId, dialogId or creationDate become 0L and absent
   * isPinned becomes false. Absent userName throws IllegalStateException, since the string has no
   * default.
   */
  private fun __entityStatementConverter_comIMeStorageDataLocaleDbModelRecentDialogsRecentDialogDbEntity(statement: SQLiteStatement): RecentDialogDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(statement, "userId")
    val _columnIndexOfDialogId: Int = getColumnIndex(statement, "dialogId")
    val _columnIndexOfUserName: Int = getColumnIndex(statement, "userName")
    val _columnIndexOfCreationDate: Int = getColumnIndex(statement, "creationDate")
    val _columnIndexOfIsPinned: Int = getColumnIndex(statement, "isPinned")
    val _tmpUserId: Long
    if (_columnIndexOfUserId == -1) {
      _tmpUserId = 0L
    } else {
      _tmpUserId = statement.getLong(_columnIndexOfUserId)
    }
    val _tmpDialogId: Long
    if (_columnIndexOfDialogId == -1) {
      _tmpDialogId = 0L
    } else {
      _tmpDialogId = statement.getLong(_columnIndexOfDialogId)
    }
    val _tmpUserName: String
    if (_columnIndexOfUserName == -1) {
      error("Missing column 'userName' for a NON-NULL value, column not found in result.")
    } else {
      _tmpUserName = statement.getText(_columnIndexOfUserName)
    }
    val _tmpCreationDate: Long
    if (_columnIndexOfCreationDate == -1) {
      _tmpCreationDate = 0L
    } else {
      _tmpCreationDate = statement.getLong(_columnIndexOfCreationDate)
    }
    val _tmpIsPinned: Boolean
    if (_columnIndexOfIsPinned == -1) {
      _tmpIsPinned = false
    } else {
      // Any non-zero value reads as true, so a stored 2 gives isPinned true and only 0 gives
      // false.
      _tmpIsPinned = statement.getLong(_columnIndexOfIsPinned).toInt() != 0
    }
    return RecentDialogDbEntity(
      userId = _tmpUserId,
      dialogId = _tmpDialogId,
      userName = _tmpUserName,
      creationDate = _tmpCreationDate,
      isPinned = _tmpIsPinned
    )
  }

  public companion object {
    /**
     * Lists no converter classes; every column here is bound as a plain long or text value.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
