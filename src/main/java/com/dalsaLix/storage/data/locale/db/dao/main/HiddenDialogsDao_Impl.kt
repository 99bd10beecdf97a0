/*
 * Runs HiddenDialogsDao's calls against HiddenChatsDb, one (userId, dialogId) row per hidden
 * dialog. Writes open a transaction on a writable connection and reads use a read-only one, both
 * through performBlocking on the caller's thread. Reads and deletes run SQL that the caller builds
 * and binds, so which rows they touch is decided by the caller. Rows come back as
 * HiddenDialogDbEntity, matched to columns by name.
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

import com.dalsaLix.storage.data.locale.db.model.hidden_dialogs.HiddenDialogDbEntity

/**
 * Room's implementation of HiddenDialogsDao, written by hand in the form Room's compiler gives (the first
 * commit has no generated copy). Rows live in HiddenChatsDb.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
internal class HiddenDialogsDao_Impl(
  __db: RoomDatabase,
) : HiddenDialogsDao() {
  private val __db: RoomDatabase = __db

  /**
   * Each entity becomes one INSERT OR REPLACE, so inserting a pair that already exists under the
   * table's key or unique constraints overwrites that row and does not raise a conflict.
   */
  private val __insertAdapterOfHiddenDialogDbEntity: EntityInsertAdapter<HiddenDialogDbEntity> =
      object : EntityInsertAdapter<HiddenDialogDbEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `HiddenChatsDb` (`userId`,`dialogId`) VALUES (?,?)"

    // userId goes to placeholder 1 and dialogId to placeholder 2, matching the column list above.
    protected override fun bind(statement: SQLiteStatement, entity: HiddenDialogDbEntity) {
      statement.bindLong(1, entity.userId)
      statement.bindLong(2, entity.dialogId)
    }
  }

  /**
   * The list is inserted within one transaction: a failure part way through leaves none of its
   * rows.
   */
  public override fun insertOrReplace(list: List<HiddenDialogDbEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfHiddenDialogDbEntity.insert(_connection, list)
  }

  /**
   * RoomSQLiteQuery.copyFrom takes over the caller's SQL text and bound arguments; the statement
   * is then stepped until it has no more rows.
   */
  public override fun getUserData(sql: SupportSQLiteQuery): List<HiddenDialogDbEntity> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(sql).toRoomRawQuery()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_rawQuery.sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        buildList {
          while (_stmt.step()) {
            add(__entityStatementConverter_HiddenDialogDbEntity(_stmt))
          }
        }
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deleting by keys and clearing share one path; the SQL the caller passes is the only difference
   * between them.
   */
  public override fun deleteUserDataByPrimaryKeys(sql: SupportSQLiteQuery): Int = __executeRaw(sql)

  public override fun clearUserData(sql: SupportSQLiteQuery): Int = __executeRaw(sql)

  /**
   * The Int returned is the first column of the first result row, converted with toInt, or 0 when
   * the statement returns no row. A Long above Int.MAX_VALUE would wrap when converted.
   */
  private fun __executeRaw(sql: SupportSQLiteQuery): Int {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(sql).toRoomRawQuery()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_rawQuery.sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A column absent from the caller's SELECT has index -1 and maps to 0L, so a partial projection
   * still yields complete entities.
   */
  private fun __entityStatementConverter_HiddenDialogDbEntity(statement: SQLiteStatement): HiddenDialogDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(statement, "userId")
    val _columnIndexOfDialogId: Int = getColumnIndex(statement, "dialogId")
    return HiddenDialogDbEntity(
      userId = if (_columnIndexOfUserId == -1) 0L else statement.getLong(_columnIndexOfUserId),
      dialogId = if (_columnIndexOfDialogId == -1) 0L else statement.getLong(_columnIndexOfDialogId),
    )
  }

  public companion object {
    /**
     * No provided type converters are needed: both columns are plain integers.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
