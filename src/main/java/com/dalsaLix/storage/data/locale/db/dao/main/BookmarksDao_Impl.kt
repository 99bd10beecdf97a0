/*
 * Implements BookmarksDao against a RoomDatabase by preparing SQLite statements directly and
 * wrapping each one in an RxRoom Single or Completable, so no SQL runs until subscription. Writes
 * go through one insert adapter inside a write transaction. Reads bind chatId first and any other
 * arguments after it, map every row column by column into BookmarkMessageDbEntity, and close the
 * statement in a finally block. The two IN-list methods build their SQL on each call because the
 * placeholder count follows the list size.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.bookmarks.BookmarkMessageDbEntity

import io.reactivex.Completable
import io.reactivex.Single

import kotlin.reflect.KClass

@Suppress("unchecked_cast")
class BookmarksDao_Impl(
  __db: RoomDatabase,
) : BookmarksDao() {
  private val __db: RoomDatabase

  /**
   * Shared by both rxInsert overloads, so single and batch inserts write the same five columns.
   */
  private val __insertAdapterOfBookmarkMessageDbEntity:
      EntityInsertAdapter<BookmarkMessageDbEntity> = object : EntityInsertAdapter<BookmarkMessageDbEntity>() {
    // INSERT OR REPLACE makes a row that clashes on a key overwrite the old row instead of
    // failing.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `BookmarkMessageDbEntity` (`chatId`,`messageId`,`originalPeerId`,`originalSenderId`,`originalMessageId`) VALUES (?,?,?,?,?)"

    // Indexes 1 to 5 must follow the column order in createQuery; messageId and originalMessageId
    // are Int and are widened to Long for binding.
    protected override fun bind(statement: SQLiteStatement, entity: BookmarkMessageDbEntity) {
      statement.bindLong(1, entity.chatId)
      statement.bindLong(2, entity.messageId.toLong())
      statement.bindLong(3, entity.originalPeerId)
      statement.bindLong(4, entity.originalSenderId)
      statement.bindLong(5, entity.originalMessageId.toLong())
    }
  }

  init {
    this.__db = __db
  }

  /**
   * The flags mean read-write and inside a transaction; nothing is inserted until the Completable
   * is subscribed.
   */
  override fun rxInsert(obj: BookmarkMessageDbEntity): Completable {
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      __insertAdapterOfBookmarkMessageDbEntity.insert(_connection, obj)
    }
  }

  /**
   * Overrides BaseDao's per-item concat so the whole list is inserted in one transaction: either
   * every row lands or, on failure, none do.
   */
  override fun rxInsert(obj: List<BookmarkMessageDbEntity>): Completable {
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      __insertAdapterOfBookmarkMessageDbEntity.insert(_connection, obj)
    }
  }

  /**
   * Placeholders are counted from messageIds, e.g. ids [7, 9] give chatId = ? AND messageId IN
   * (?,?); an empty list gives IN (), which SQLite accepts and which matches no rows.
   */
  public override fun getBookmarksByMessageIds(chatId: Long, messageIds: List<Int>):
      Single<List<BookmarkMessageDbEntity>> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM BookmarkMessageDbEntity WHERE chatId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND messageId IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Read-only and outside a transaction, since this runs a single SELECT.
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        // Index 1 holds chatId, so the ids fill index 2 onward; for [7, 9], 7 binds at 2 and 9 at
        // 3.
        _argIndex = 2
        for (_item: Int in messageIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // Column positions are resolved by name once, before the loop, and a missing column throws
        // here rather than once per row.
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOriginalPeerId: Int = getColumnIndexOrThrow(_stmt, "originalPeerId")
        val _columnIndexOfOriginalSenderId: Int = getColumnIndexOrThrow(_stmt, "originalSenderId")
        val _columnIndexOfOriginalMessageId: Int = getColumnIndexOrThrow(_stmt, "originalMessageId")
        val _result: MutableList<BookmarkMessageDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: BookmarkMessageDbEntity
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Int
          // The SQLite integer is narrowed back with toInt() to match the entity's Int field.
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpOriginalPeerId: Long
          _tmpOriginalPeerId = _stmt.getLong(_columnIndexOfOriginalPeerId)
          val _tmpOriginalSenderId: Long
          _tmpOriginalSenderId = _stmt.getLong(_columnIndexOfOriginalSenderId)
          val _tmpOriginalMessageId: Int
          _tmpOriginalMessageId = _stmt.getLong(_columnIndexOfOriginalMessageId).toInt()
          _item_1 =
              BookmarkMessageDbEntity(_tmpChatId,_tmpMessageId,_tmpOriginalPeerId,_tmpOriginalSenderId,_tmpOriginalMessageId)
          _result.add(_item_1)
        }
        // When no rows match, the list is empty, so the Single succeeds rather than erroring.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fixed SQL, because there is only the one chatId argument.
   */
  public override fun getAllBookmarks(chatId: Long): Single<List<BookmarkMessageDbEntity>> {
    val _sql: String = "SELECT * FROM BookmarkMessageDbEntity WHERE chatId = ?"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOriginalPeerId: Int = getColumnIndexOrThrow(_stmt, "originalPeerId")
        val _columnIndexOfOriginalSenderId: Int = getColumnIndexOrThrow(_stmt, "originalSenderId")
        val _columnIndexOfOriginalMessageId: Int = getColumnIndexOrThrow(_stmt, "originalMessageId")
        val _result: MutableList<BookmarkMessageDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkMessageDbEntity
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Int
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpOriginalPeerId: Long
          _tmpOriginalPeerId = _stmt.getLong(_columnIndexOfOriginalPeerId)
          val _tmpOriginalSenderId: Long
          _tmpOriginalSenderId = _stmt.getLong(_columnIndexOfOriginalSenderId)
          val _tmpOriginalMessageId: Int
          _tmpOriginalMessageId = _stmt.getLong(_columnIndexOfOriginalMessageId).toInt()
          _item =
              BookmarkMessageDbEntity(_tmpChatId,_tmpMessageId,_tmpOriginalPeerId,_tmpOriginalSenderId,_tmpOriginalMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getBookmarksForPeer(chatId: Long, peerId: Long):
      Single<List<BookmarkMessageDbEntity>> {
    val _sql: String = "SELECT * FROM BookmarkMessageDbEntity WHERE chatId = ? AND originalPeerId = ?"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        // Both arguments bind as Long: chatId at 1, peerId at 2.
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerId)
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOriginalPeerId: Int = getColumnIndexOrThrow(_stmt, "originalPeerId")
        val _columnIndexOfOriginalSenderId: Int = getColumnIndexOrThrow(_stmt, "originalSenderId")
        val _columnIndexOfOriginalMessageId: Int = getColumnIndexOrThrow(_stmt, "originalMessageId")
        val _result: MutableList<BookmarkMessageDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkMessageDbEntity
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Int
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpOriginalPeerId: Long
          _tmpOriginalPeerId = _stmt.getLong(_columnIndexOfOriginalPeerId)
          val _tmpOriginalSenderId: Long
          _tmpOriginalSenderId = _stmt.getLong(_columnIndexOfOriginalSenderId)
          val _tmpOriginalMessageId: Int
          _tmpOriginalMessageId = _stmt.getLong(_columnIndexOfOriginalMessageId).toInt()
          _item =
              BookmarkMessageDbEntity(_tmpChatId,_tmpMessageId,_tmpOriginalPeerId,_tmpOriginalSenderId,_tmpOriginalMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds its IN list the same way as getBookmarksByMessageIds; an empty messageIds list deletes
   * nothing.
   */
  public override fun deleteBookmarks(chatId: Long, messageIds: List<Int>): Completable {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM BookmarkMessageDbEntity WHERE chatId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND messageId IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs in a write transaction, like the insert methods.
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        for (_item: Int in messageIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // A single step executes the DELETE; nothing is read back, so the Completable does not
        // report how many rows were removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to a plain Long or Int.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
