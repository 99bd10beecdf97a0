/*
 * Implements RevealedStopWordSpoilersDao over the RevealedStopWordSpoilerDb table, whose rows are
 * userId, dialogId and messageId triples. rxInsert writes a batch through the insert adapter in a
 * write transaction. getRevealedSpoilersByUserIdFlowable streams a user's rows back and re-runs
 * whenever that table changes.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.messages_filter.RevealedStopWordSpoilerDb

import io.reactivex.Completable
import io.reactivex.Flowable

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RevealedStopWordSpoilersDao_Impl(
  private val __db: RoomDatabase
) : RevealedStopWordSpoilersDao() {
  /**
   * OR REPLACE means an insert whose key clashes with an existing row overwrites it instead of
   * throwing.
   */
  private val __insertAdapterOfRevealedStopWordSpoilerDb: EntityInsertAdapter<RevealedStopWordSpoilerDb> =
      object : EntityInsertAdapter<RevealedStopWordSpoilerDb>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `RevealedStopWordSpoilerDb` (`userId`,`dialogId`,`messageId`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RevealedStopWordSpoilerDb) {
      statement.bindLong(1, entity.userId)
      statement.bindLong(2, entity.dialogId)
      // messageId is an Int in the entity but is bound as a Long. The read narrows it back with
      // toInt, so Int values round-trip exactly.
      statement.bindLong(3, entity.messageId.toLong())
    }
  }

  /**
   * The whole list is inserted inside one transaction, so a failure partway leaves none of the
   * batch written.
   */
  public override fun rxInsert(obj: List<RevealedStopWordSpoilerDb>): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfRevealedStopWordSpoilerDb.insert(_connection, obj)
  }

  public override fun getRevealedSpoilersByUserIdFlowable(userId: Long): Flowable<List<RevealedStopWordSpoilerDb>> {
    val _sql: String = "SELECT * FROM RevealedStopWordSpoilerDb WHERE userId = ?"
    // The table-name array makes Room re-run the query after any write to
    // RevealedStopWordSpoilerDb. Each re-run emits the user's full list again, even when another
    // user's rows changed.
    return RxRoom.createFlowable(__db, false, arrayOf("RevealedStopWordSpoilerDb")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDialogId: Int = getColumnIndexOrThrow(_stmt, "dialogId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _result: MutableList<RevealedStopWordSpoilerDb> = mutableListOf()
        while (_stmt.step()) {
          val _item: RevealedStopWordSpoilerDb
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpDialogId: Long
          _tmpDialogId = _stmt.getLong(_columnIndexOfDialogId)
          val _tmpMessageId: Int
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          _item = RevealedStopWordSpoilerDb(_tmpUserId,_tmpDialogId,_tmpMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
