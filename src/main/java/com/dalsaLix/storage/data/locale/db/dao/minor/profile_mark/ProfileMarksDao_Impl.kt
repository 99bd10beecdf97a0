package com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.profile_mark.ProfileMarkDb

import io.reactivex.Completable
import io.reactivex.Single

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class ProfileMarksDao_Impl(
  __db: RoomDatabase,
) : ProfileMarksDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfProfileMarkDb: EntityInsertAdapter<ProfileMarkDb>
  init {
    this.__db = __db
    this.__insertAdapterOfProfileMarkDb = object : EntityInsertAdapter<ProfileMarkDb>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ProfileMarkDb` (`userId`,`isMarked`,`id`,`position`,`lastUpdateTime`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileMarkDb) {
        statement.bindLong(1, entity.userId)
        val _tmp: Int = if (entity.isMarked) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.id)
        statement.bindText(4, entity.position)
        statement.bindLong(5, entity.lastUpdateTime)
      }
    }
  }

  public override fun rxInsert(obj: ProfileMarkDb): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfProfileMarkDb.insert(_connection, obj)
  }

  public override fun rxInsert(obj: List<ProfileMarkDb>): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfProfileMarkDb.insert(_connection, obj)
  }

  public override fun getProfileMark(userId: Long): Single<out List<ProfileMarkDb>> {
    val _sql: String = "SELECT * FROM ProfileMarkDb WHERE userId = ?"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsMarked: Int = getColumnIndexOrThrow(_stmt, "isMarked")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastUpdateTime: Int = getColumnIndexOrThrow(_stmt, "lastUpdateTime")
        val _result: MutableList<ProfileMarkDb> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileMarkDb
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpIsMarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMarked).toInt()
          _tmpIsMarked = _tmp != 0
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: String
          _tmpPosition = _stmt.getText(_columnIndexOfPosition)
          val _tmpLastUpdateTime: Long
          _tmpLastUpdateTime = _stmt.getLong(_columnIndexOfLastUpdateTime)
          _item = ProfileMarkDb(_tmpUserId,_tmpIsMarked,_tmpId,_tmpPosition,_tmpLastUpdateTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getProfileMarks(userIds: List<Long>): Single<out List<ProfileMarkDb>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM ProfileMarkDb WHERE userId IN (")
    val _inputSize: Int = userIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in userIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsMarked: Int = getColumnIndexOrThrow(_stmt, "isMarked")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastUpdateTime: Int = getColumnIndexOrThrow(_stmt, "lastUpdateTime")
        val _result: MutableList<ProfileMarkDb> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ProfileMarkDb
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpIsMarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMarked).toInt()
          _tmpIsMarked = _tmp != 0
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: String
          _tmpPosition = _stmt.getText(_columnIndexOfPosition)
          val _tmpLastUpdateTime: Long
          _tmpLastUpdateTime = _stmt.getLong(_columnIndexOfLastUpdateTime)
          _item_1 = ProfileMarkDb(_tmpUserId,_tmpIsMarked,_tmpId,_tmpPosition,_tmpLastUpdateTime)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
