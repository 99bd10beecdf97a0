/*
 * Implements the single-message summaries DAO. An insert adapter built in init writes rows with
 * INSERT OR REPLACE, and getSummary runs a three-key lookup through RxRoom. Each row carries a
 * messageHash text beside the summary, and this code only stores and returns that hash without
 * comparing it.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.ai

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.ai.SingleMessageSummaryDbEntity

import io.reactivex.Completable
import io.reactivex.Single

import kotlin.reflect.KClass

@Suppress("ktlint")
class AiSingleMessageSummariesDao_Impl(
  __db: RoomDatabase,
) : AiSingleMessageSummariesDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfSingleMessageSummaryDbEntity: EntityInsertAdapter<SingleMessageSummaryDbEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSingleMessageSummaryDbEntity = object : EntityInsertAdapter<SingleMessageSummaryDbEntity>() {
      // On a conflict with a uniqueness constraint, the existing row is replaced, so saving a
      // message's summary again overwrites it.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `SingleMessageSummaryDbEntity` (`userId`,`dialogId`,`messageId`,`messageHash`,`summarizedText`) VALUES (?,?,?,?,?)"

      // Positions 1 to 5 follow the column list in createQuery, and messageId is widened to Long.
      override fun bind(statement: SQLiteStatement, entity: SingleMessageSummaryDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.dialogId)
        statement.bindLong(3, entity.messageId.toLong())
        statement.bindText(4, entity.messageHash)
        statement.bindText(5, entity.summarizedText)
      }
    }
  }

  /**
   * The insert runs as a write inside a transaction, only once the Completable is subscribed.
   */
  public override fun rxInsert(obj: SingleMessageSummaryDbEntity): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfSingleMessageSummaryDbEntity.insert(_connection, obj)
  }

  public override fun getSummary(
    userId: Long,
    dialogId: Long,
    messageId: Int,
  ): Single<SingleMessageSummaryDbEntity> {
    val _sql: String = "SELECT * FROM SingleMessageSummaryDbEntity WHERE userId = ? AND dialogId = ? AND messageId = ?"
    // The query is read-only and runs outside a transaction, and when the block returns null, the
    // Single fails with an error instead of emitting a value.
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, dialogId)
        _argIndex = 3
        // The bind order must match the question marks in the WHERE clause: userId, then dialogId,
        // then messageId.
        _stmt.bindLong(_argIndex, messageId.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDialogId: Int = getColumnIndexOrThrow(_stmt, "dialogId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfMessageHash: Int = getColumnIndexOrThrow(_stmt, "messageHash")
        val _columnIndexOfSummarizedText: Int = getColumnIndexOrThrow(_stmt, "summarizedText")
        val _result: SingleMessageSummaryDbEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpDialogId: Long
          _tmpDialogId = _stmt.getLong(_columnIndexOfDialogId)
          val _tmpMessageId: Int
          // The value is stored as an integer and narrowed back to Int with toInt.
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpMessageHash: String
          _tmpMessageHash = _stmt.getText(_columnIndexOfMessageHash)
          val _tmpSummarizedText: String
          _tmpSummarizedText = _stmt.getText(_columnIndexOfSummarizedText)
          _result = SingleMessageSummaryDbEntity(_tmpUserId,_tmpDialogId,_tmpMessageId,_tmpMessageHash,_tmpSummarizedText)
        } else {
          // This null takes the Single's error path described above.
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so a failed bind or read does not leave it open.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because all columns are Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
