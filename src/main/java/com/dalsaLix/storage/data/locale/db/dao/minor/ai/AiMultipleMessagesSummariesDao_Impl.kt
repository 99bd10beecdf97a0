/*
 * Implements the summaries DAO on top of a RoomDatabase. An insert adapter, built once in init,
 * writes whole rows. Each query method wraps its SQL in an RxRoom Completable or Maybe, which runs
 * on a connection from __db when it is subscribed. Each query's statement is prepared inside that
 * block, bound by position, stepped, and closed in finally.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.ai

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.ai.MessagesSummaryDbEntity

import io.reactivex.Completable
import io.reactivex.Maybe

import kotlin.reflect.KClass

@Suppress("ktlint")
class AiMultipleMessagesSummariesDao_Impl(
  __db: RoomDatabase,
) : AiMultipleMessagesSummariesDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessagesSummaryDbEntity: EntityInsertAdapter<MessagesSummaryDbEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessagesSummaryDbEntity = object : EntityInsertAdapter<MessagesSummaryDbEntity>() {
      // If the row conflicts with a uniqueness constraint, OR REPLACE drops the existing row, so
      // saving a newer summary for the same key overwrites the old one instead of failing.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `MessagesSummaryDbEntity` (`userId`,`dialogId`,`lastSummarizedMessageId`,`lastSummarizedMessageGroupId`,`messagesCount`,`text`) VALUES (?,?,?,?,?,?)"

      // Bind positions 1 to 6 must follow the column list in createQuery, and Int fields are
      // widened with toLong for bindLong.
      override fun bind(statement: SQLiteStatement, entity: MessagesSummaryDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.dialogId)
        statement.bindLong(3, entity.lastSummarizedMessageId.toLong())
        statement.bindLong(4, entity.lastSummarizedMessageGroupId)
        statement.bindLong(5, entity.messagesCount.toLong())
        statement.bindText(6, entity.text)
      }
    }
  }

  /**
   * The flags mean a write (isReadOnly false) run inside a transaction, and nothing is inserted
   * until the Completable is subscribed.
   */
  public override fun rxInsert(obj: MessagesSummaryDbEntity): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfMessagesSummaryDbEntity.insert(_connection, obj)
  }

  public override fun getSummary(
    userId: Long,
    dialogId: Long,
  ): Maybe<MessagesSummaryDbEntity> {
    val _sql: String = "SELECT * FROM MessagesSummaryDbEntity WHERE userId = ? AND dialogId = ?"
    // The query is read-only and runs outside a transaction, and a null result from the block
    // makes the Maybe complete without a value.
    return RxRoom.createMaybe(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, dialogId)
        // Columns are looked up by name, so the order SELECT * returns them in does not matter,
        // and a missing column throws.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDialogId: Int = getColumnIndexOrThrow(_stmt, "dialogId")
        val _columnIndexOfLastSummarizedMessageId: Int = getColumnIndexOrThrow(_stmt, "lastSummarizedMessageId")
        val _columnIndexOfLastSummarizedMessageGroupId: Int = getColumnIndexOrThrow(_stmt, "lastSummarizedMessageGroupId")
        val _columnIndexOfMessagesCount: Int = getColumnIndexOrThrow(_stmt, "messagesCount")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MessagesSummaryDbEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpDialogId: Long
          _tmpDialogId = _stmt.getLong(_columnIndexOfDialogId)
          val _tmpLastSummarizedMessageId: Int
          // The value is stored as an integer and narrowed with toInt, which drops high bits for
          // values beyond the Int range, and messagesCount is read the same way.
          _tmpLastSummarizedMessageId = _stmt.getLong(_columnIndexOfLastSummarizedMessageId).toInt()
          val _tmpLastSummarizedMessageGroupId: Long
          _tmpLastSummarizedMessageGroupId = _stmt.getLong(_columnIndexOfLastSummarizedMessageGroupId)
          val _tmpMessagesCount: Int
          _tmpMessagesCount = _stmt.getLong(_columnIndexOfMessagesCount).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _result = MessagesSummaryDbEntity(_tmpUserId,_tmpDialogId,_tmpLastSummarizedMessageId,_tmpLastSummarizedMessageGroupId,_tmpMessagesCount,_tmpText)
        } else {
          _result = null
        }
        _result
      } finally {
        // The finally block closes the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun deleteSummary(userId: Long, dialogId: Long): Completable {
    val _sql: String = "DELETE FROM MessagesSummaryDbEntity WHERE userId = ? AND dialogId = ?"
    // Deleting zero rows is not an error, and the Completable still completes.
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, dialogId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
