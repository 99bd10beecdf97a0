/*
 * Implements RecentMiniAppsDao against the RecentMiniAppDb table using Room's RxRoom helpers.
 * Every query except deleteAll selects by userId, and the single-row ones also select by
 * botUsername. Writes run as Completables in a write transaction and reads return a Single;
 * getMiniApp alone blocks the calling thread. Each read resolves column indexes once, then maps
 * every row to a RecentMiniAppDbEntity, keeping a SQL NULL in serializedBotUser as null. The only
 * state held is the database handle and the insert adapter.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.mini_apps.RecentMiniAppDbEntity

import io.reactivex.Completable
import io.reactivex.Single

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RecentMiniAppsDao_Impl(
  private val __db: RoomDatabase
) : RecentMiniAppsDao() {
  /**
   * Builds the statement rxInsert runs. OR REPLACE means an insert whose key clashes with an
   * existing row overwrites that row instead of throwing.
   */
  private val __insertAdapterOfRecentMiniAppDbEntity: EntityInsertAdapter<RecentMiniAppDbEntity> =
      object : EntityInsertAdapter<RecentMiniAppDbEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `RecentMiniAppDb` (`userId`,`botUsername`,`lastUsed`,`title`,`description`,`serializedBotUser`) VALUES (?,?,?,?,?,?)"

    // Bind positions 1 to 6 must match the column list in createQuery. Reordering one side without
    // the other stores values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: RecentMiniAppDbEntity) {
      statement.bindLong(1, entity.userId)
      statement.bindText(2, entity.botUsername)
      statement.bindLong(3, entity.lastUsed)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.description)
      // serializedBotUser is the only nullable field, so it alone needs a bindNull branch, because
      // bindBlob takes a non-null array.
      val _tmpSerializedBotUser: ByteArray? = entity.serializedBotUser
      if (_tmpSerializedBotUser == null) {
        statement.bindNull(6)
      } else {
        statement.bindBlob(6, _tmpSerializedBotUser)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction. Nothing is written until the
   * Completable is subscribed.
   */
  public override fun rxInsert(obj: RecentMiniAppDbEntity): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfRecentMiniAppDbEntity.insert(_connection, obj)
  }

  /**
   * Returns every row for the user, newest first by lastUsed; an unknown user gives an empty list,
   * not an error.
   */
  public override fun getAll(userId: Long): Single<List<RecentMiniAppDbEntity>> {
    val _sql: String = "SELECT * FROM RecentMiniAppDb WHERE userId = ? ORDER BY lastUsed DESC"
    // Read-only, with no transaction. The query runs once per subscription and does not re-emit
    // when the table later changes.
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // Indexes are resolved by name once, before stepping, so SELECT * works whatever the
        // column order. A missing column throws here rather than inside the loop.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBotUsername: Int = getColumnIndexOrThrow(_stmt, "botUsername")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSerializedBotUser: Int = getColumnIndexOrThrow(_stmt, "serializedBotUser")
        val _result: MutableList<RecentMiniAppDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentMiniAppDbEntity
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBotUsername: String
          _tmpBotUsername = _stmt.getText(_columnIndexOfBotUsername)
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSerializedBotUser: ByteArray?
          if (_stmt.isNull(_columnIndexOfSerializedBotUser)) {
            _tmpSerializedBotUser = null
          } else {
            _tmpSerializedBotUser = _stmt.getBlob(_columnIndexOfSerializedBotUser)
          }
          _item = RecentMiniAppDbEntity(_tmpUserId,_tmpBotUsername,_tmpLastUsed,_tmpTitle,_tmpDescription,_tmpSerializedBotUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllRecent(userId: Long): Single<List<RecentMiniAppDbEntity>> {
    // This uses the same mapping as getAll, but lastUsed > 0 drops rows whose lastUsed is zero or
    // negative. For example, stored values 0, 5 and 9 return the rows for 9, then 5.
    val _sql: String = "SELECT * FROM RecentMiniAppDb WHERE userId = ? AND lastUsed > 0 ORDER BY lastUsed DESC"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBotUsername: Int = getColumnIndexOrThrow(_stmt, "botUsername")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSerializedBotUser: Int = getColumnIndexOrThrow(_stmt, "serializedBotUser")
        val _result: MutableList<RecentMiniAppDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentMiniAppDbEntity
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBotUsername: String
          _tmpBotUsername = _stmt.getText(_columnIndexOfBotUsername)
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSerializedBotUser: ByteArray?
          if (_stmt.isNull(_columnIndexOfSerializedBotUser)) {
            _tmpSerializedBotUser = null
          } else {
            _tmpSerializedBotUser = _stmt.getBlob(_columnIndexOfSerializedBotUser)
          }
          _item = RecentMiniAppDbEntity(_tmpUserId,_tmpBotUsername,_tmpLastUsed,_tmpTitle,_tmpDescription,_tmpSerializedBotUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This method is synchronous: performBlocking runs the query on the calling thread and returns
   * the entity directly. It returns null when no row matches both userId and botUsername.
   */
  public override fun getMiniApp(userId: Long, botUsername: String): RecentMiniAppDbEntity? {
    // LIMIT 1 means that if several rows share the pair, only the first row SQLite returns is
    // mapped, and there is no ORDER BY to fix which one that is.
    val _sql: String = "SELECT * FROM RecentMiniAppDb WHERE userId = ? AND botUsername = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, botUsername)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBotUsername: Int = getColumnIndexOrThrow(_stmt, "botUsername")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSerializedBotUser: Int = getColumnIndexOrThrow(_stmt, "serializedBotUser")
        val _result: RecentMiniAppDbEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBotUsername: String
          _tmpBotUsername = _stmt.getText(_columnIndexOfBotUsername)
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSerializedBotUser: ByteArray?
          if (_stmt.isNull(_columnIndexOfSerializedBotUser)) {
            _tmpSerializedBotUser = null
          } else {
            _tmpSerializedBotUser = _stmt.getBlob(_columnIndexOfSerializedBotUser)
          }
          _result = RecentMiniAppDbEntity(_tmpUserId,_tmpBotUsername,_tmpLastUsed,_tmpTitle,_tmpDescription,_tmpSerializedBotUser)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun hasMiniApp(botUsername: String, userId: Long): Single<Boolean> {
    // COUNT(*) > 0 yields one integer, 1 when any row matches and 0 otherwise, so the Single emits
    // true or false. An aggregate still returns a row when nothing matches.
    val _sql: String = "SELECT COUNT(*) > 0 FROM RecentMiniAppDb WHERE botUsername = ? AND userId = ?"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders bind in SQL order with botUsername first, which matches this method's
        // argument order but not getMiniApp's.
        _stmt.bindText(_argIndex, botUsername)
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId)
        val _result: Boolean?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          if (_tmp == null) {
            _result = null
          } else {
            _result = _tmp != 0
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByBotUsername(botUsername: String, userId: Long): Completable {
    val _sql: String = "DELETE FROM RecentMiniAppDb WHERE botUsername = ? AND userId = ?"
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, botUsername)
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId)
        // Deleting when no row matches is not an error, and the Completable still completes.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun updateMiniAppByBotUsername(
    botUsername: String,
    title: String,
    description: String,
    serializedBotUser: ByteArray,
    userId: Long,
    lastUsed: Long,
  ): Completable {
    // Only an existing row for the pair changes. When none matches, nothing is written and no row
    // is inserted, so a row must be inserted before it can be updated.
    val _sql: String = "UPDATE RecentMiniAppDb SET lastUsed = ?, title = ?, description = ?, serializedBotUser = ? WHERE botUsername = ? AND userId = ?"
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes follow the SQL placeholders, not the parameter list: lastUsed, the last
        // argument, goes to 1, while the WHERE values botUsername and userId go to 5 and 6.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastUsed)
        _argIndex = 2
        _stmt.bindText(_argIndex, title)
        _argIndex = 3
        _stmt.bindText(_argIndex, description)
        _argIndex = 4
        // serializedBotUser is non-null here, so this update cannot set the column back to NULL.
        _stmt.bindBlob(_argIndex, serializedBotUser)
        _argIndex = 5
        _stmt.bindText(_argIndex, botUsername)
        _argIndex = 6
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun updateMiniAppByBotUsernameWithoutLastUsed(
    botUsername: String,
    title: String,
    description: String,
    serializedBotUser: ByteArray,
    userId: Long,
  ): Completable {
    // lastUsed stays untouched, so the row keeps its place in getAll's ordering and its inclusion
    // in getAllRecent.
    val _sql: String = "UPDATE RecentMiniAppDb SET title = ?, description = ?, serializedBotUser = ? WHERE botUsername = ? AND userId = ?"
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, description)
        _argIndex = 3
        _stmt.bindBlob(_argIndex, serializedBotUser)
        _argIndex = 4
        _stmt.bindText(_argIndex, botUsername)
        _argIndex = 5
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll(): Completable {
    // There is no WHERE clause, so this removes rows for every user, not just one.
    val _sql: String = "DELETE FROM RecentMiniAppDb"
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This is empty because every column maps to a plain SQLite integer, text or blob without type
     * converters.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
