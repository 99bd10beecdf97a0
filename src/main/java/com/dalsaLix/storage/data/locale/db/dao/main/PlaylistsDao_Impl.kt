/*
 * Stores and reads music playlist rows in the PlaylistsDb table through Room. Writes use one
 * insert adapter built in init, which binds userId, dialogId and a text form of messageIds into an
 * INSERT OR REPLACE statement. Reads and deletes take a caller-built SupportSQLiteQuery, copy its
 * SQL and bindings, and run it inside a performBlocking block. Each read row passes through the
 * private converter, which turns the messageIds text back into a list. Every statement is
 * prepared, bound, stepped and closed inside that one block.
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

import com.dalsaLix.storage.data.locale.db.database.converter.AppMainConverter
import com.dalsaLix.storage.data.locale.db.model.music.MusicPlaylistDbEntity

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
internal class PlaylistsDao_Impl(
  __db: RoomDatabase,
) : PlaylistsDao() {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertOrReplace call; it holds the SQL text and the
   * column binding order.
   */
  private val __insertAdapterOfMusicPlaylistDbEntity: EntityInsertAdapter<MusicPlaylistDbEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfMusicPlaylistDbEntity = object : EntityInsertAdapter<MusicPlaylistDbEntity>() {
      // OR REPLACE makes a row that clashes on a unique or primary key overwrite the stored one
      // instead of failing the batch.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `PlaylistsDb` (`userId`,`dialogId`,`messageIds`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MusicPlaylistDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.dialogId)
        // The list is flattened by AppMainConverter into one text value; the private converter
        // reverses this with convertStringToIntList.
        val _tmp: String = AppMainConverter.convertIntListToString(entity.messageIds)
        statement.bindText(3, _tmp)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction, so one failing row rolls back
   * the whole list; an empty list writes nothing.
   */
  public override fun insertOrReplace(data: List<MusicPlaylistDbEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMusicPlaylistDbEntity.insert(_connection, data)
  }

  public override fun getUserData(query: SupportSQLiteQuery): List<MusicPlaylistDbEntity> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bindings copied from the caller's query must reach the statement before the first step.
        _rawQuery.getBindingFunction().invoke(_stmt)
        buildList {
          while (_stmt.step()) {
            add(__entityStatementConverter_comIMeStorageDataLocaleDbModelMusicMusicPlaylistDbEntity(_stmt))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns column 0 of the first result row as an Int, or 0 when no row comes back; later rows
   * are not read.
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
          // toInt keeps only the low 32 bits, so 5000000000 would come back as 705032704.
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
   * Looks columns up by name, so their order in the query does not matter. A missing userId or
   * dialogId column falls back to 0L; a query selecting only userId and messageIds yields dialogId
   * 0. A missing messageIds column throws IllegalStateException.
   */
  private fun __entityStatementConverter_comIMeStorageDataLocaleDbModelMusicMusicPlaylistDbEntity(statement: SQLiteStatement): MusicPlaylistDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(statement, "userId")
    val _columnIndexOfDialogId: Int = getColumnIndex(statement, "dialogId")
    val _columnIndexOfMessageIds: Int = getColumnIndex(statement, "messageIds")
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
    val _tmpMessageIds: List<Int>
    if (_columnIndexOfMessageIds == -1) {
      error("Missing column 'messageIds' for a NON-NULL value, column not found in result.")
    } else {
      val _tmp: String
      _tmp = statement.getText(_columnIndexOfMessageIds)
      _tmpMessageIds = AppMainConverter.convertStringToIntList(_tmp)
    }
    return MusicPlaylistDbEntity(
      userId = _tmpUserId,
      dialogId = _tmpDialogId,
      messageIds = _tmpMessageIds
    )
  }

  public companion object {
    /**
     * Lists no converter classes; the calls above reach AppMainConverter directly.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
