/*
 * Backs MessagesFiltersDao with Room and RxJava. Writes are INSERT OR REPLACE through one shared
 * insert adapter, wrapped in Completables. Reads are Flowables over the MessagesFilterDb table.
 * Each read prepares its SELECT and resolves every column index by name once. It then walks the
 * rows and rebuilds MessagesFilterDb values, decoding the three list columns with
 * AppMainConverter. Both Flowables watch MessagesFilterDb, so an insert or delete made here makes
 * them query again and emit a new list. No work happens until a subscriber arrives.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom.Companion.createCompletable
import androidx.room.RxRoom.Companion.createFlowable
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.database.converter.AppMainConverter
import com.dalsaLix.storage.data.locale.db.model.messages_filter.MessagesFilterDb

import io.reactivex.Completable
import io.reactivex.Flowable

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "DEPRECATION")
internal class MessagesFiltersDao_Impl(
  __db: RoomDatabase,
) : MessagesFiltersDao() {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by both rxInsert overloads, so single and list writes use the
   * same SQL and bindings.
   */
  private val __insertAdapterOfMessagesFilterDb: EntityInsertAdapter<MessagesFilterDb>

  init {
    this.__db = __db
    this.__insertAdapterOfMessagesFilterDb = object : EntityInsertAdapter<MessagesFilterDb>() {
      // The column order here fixes bind positions 1 to 9 in bind. OR REPLACE overwrites a row
      // that collides on a key instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `MessagesFilterDb` (`userId`,`id`,`name`,`words`,`excludedPeerIds`,`excludedCategoriesIds`,`isCustom`,`isEnabled`,`creationTime`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessagesFilterDb) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        // words, excludedPeerIds and excludedCategoriesIds are lists stored as single text values.
        // The read paths decode them with the matching convertStringToStringList or
        // convertStringToLongList.
        val _tmp: String = AppMainConverter.convertStringListToString(entity.words)
        statement.bindText(4, _tmp)
        val _tmp_1: String = AppMainConverter.convertLongListToString(entity.excludedPeerIds)
        statement.bindText(5, _tmp_1)
        val _tmp_2: String =
            AppMainConverter.convertStringListToString(entity.excludedCategoriesIds)
        statement.bindText(6, _tmp_2)
        // Booleans are stored as 1 or 0; the reads treat any non-zero value as true.
        val _tmp_3: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(8, _tmp_4.toLong())
        // creationTime is stored as its raw Long with no conversion.
        statement.bindLong(9, entity.creationTime)
      }
    }
  }

  /**
   * Uses a writable connection in a transaction. Nothing is written until the returned Completable
   * is subscribed, and each subscription inserts again.
   */
  public override fun rxInsert(obj: MessagesFilterDb): Completable = createCompletable(__db,
      false, true) { _connection ->
    __insertAdapterOfMessagesFilterDb.insert(_connection, obj)
  }

  /**
   * The whole list goes in one transaction, so a row that throws leaves none of the list saved; an
   * empty list writes nothing and still completes.
   */
  public override fun rxInsert(obj: List<MessagesFilterDb>): Completable = createCompletable(__db,
      false, true) { _connection ->
    __insertAdapterOfMessagesFilterDb.insert(_connection, obj)
  }

  /**
   * Emits the user's filters at once and again after each change to MessagesFilterDb; a user with
   * no filters gets an empty list, not an error.
   */
  public override fun getFiltersByUserFlowable(userId: Long): Flowable<List<MessagesFilterDb>> {
    val _sql: String = "SELECT * FROM MessagesFilterDb WHERE userId = ?"
    // false means the query runs outside a transaction; the table array tells Room which table's
    // writes should make it run again.
    return createFlowable(__db, false, arrayOf("MessagesFilterDb")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? placeholder is position 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // Indices are resolved once, before the loop; a missing column throws here instead of
        // falling back to a default.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfWords: Int = getColumnIndexOrThrow(_stmt, "words")
        val _columnIndexOfExcludedPeerIds: Int = getColumnIndexOrThrow(_stmt, "excludedPeerIds")
        val _columnIndexOfExcludedCategoryIds: Int =
            getColumnIndexOrThrow(_stmt, "excludedCategoriesIds")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfCreationTime: Int = getColumnIndexOrThrow(_stmt, "creationTime")
        val _result: MutableList<MessagesFilterDb> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessagesFilterDb
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpWords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfWords)
          _tmpWords = AppMainConverter.convertStringToStringList(_tmp)
          val _tmpExcludedPeerIds: List<Long>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfExcludedPeerIds)
          _tmpExcludedPeerIds = AppMainConverter.convertStringToLongList(_tmp_1)
          val _tmpExcludedCategoryIds: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfExcludedCategoryIds)
          _tmpExcludedCategoryIds = AppMainConverter.convertStringToStringList(_tmp_2)
          val _tmpIsCustom: Boolean
          val _tmp_3: Int
          // The stored 1 or 0 is read as a Long, narrowed and compared with 0, so any non-zero
          // value means true.
          _tmp_3 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_3 != 0
          val _tmpIsEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp_4 != 0
          val _tmpCreationTime: Long
          _tmpCreationTime = _stmt.getLong(_columnIndexOfCreationTime)
          // Arguments are positional and go in this order: userId, id, name, words,
          // excludedPeerIds, excludedCategoriesIds, isCustom, isEnabled, creationTime.
          _item = MessagesFilterDb(_tmpUserId,_tmpId,_tmpName,_tmpWords,_tmpExcludedPeerIds,_tmpExcludedCategoryIds,_tmpIsCustom,_tmpIsEnabled,_tmpCreationTime)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if mapping throws; each new emission
        // prepares a fresh statement.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getFiltersByUserFlowable but takes no user argument; e.g. user 1
   * with two enabled filters and user 2 with one gives a list of three.
   */
  public override fun getEnabledFiltersFlowable(): Flowable<List<MessagesFilterDb>> {
    val _sql: String = "SELECT * FROM MessagesFilterDb WHERE isEnabled = 1"
    return createFlowable(__db, false, arrayOf("MessagesFilterDb")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfWords: Int = getColumnIndexOrThrow(_stmt, "words")
        val _columnIndexOfExcludedPeerIds: Int = getColumnIndexOrThrow(_stmt, "excludedPeerIds")
        val _columnIndexOfExcludedCategoryIds: Int =
            getColumnIndexOrThrow(_stmt, "excludedCategoriesIds")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfCreationTime: Int = getColumnIndexOrThrow(_stmt, "creationTime")
        val _result: MutableList<MessagesFilterDb> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessagesFilterDb
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpWords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfWords)
          _tmpWords = AppMainConverter.convertStringToStringList(_tmp)
          val _tmpExcludedPeerIds: List<Long>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfExcludedPeerIds)
          _tmpExcludedPeerIds = AppMainConverter.convertStringToLongList(_tmp_1)
          val _tmpExcludedCategoryIds: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfExcludedCategoryIds)
          _tmpExcludedCategoryIds = AppMainConverter.convertStringToStringList(_tmp_2)
          val _tmpIsCustom: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_3 != 0
          val _tmpIsEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp_4 != 0
          val _tmpCreationTime: Long
          _tmpCreationTime = _stmt.getLong(_columnIndexOfCreationTime)
          _item = MessagesFilterDb(_tmpUserId,_tmpId,_tmpName,_tmpWords,_tmpExcludedPeerIds,_tmpExcludedCategoryIds,_tmpIsCustom,_tmpIsEnabled,_tmpCreationTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose id equals the argument; an unknown id deletes nothing and the
   * Completable still completes.
   */
  public override fun rxDeleteById(id: String): Completable = createCompletable(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM MessagesFilterDb WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, id)
      // One step runs the DELETE; it yields no rows, so the return value of step is ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because conversions here call AppMainConverter directly, so no converter instance is
     * requested from the database.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
