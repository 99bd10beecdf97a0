package com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.profile_mark.ProfileMarkIconDb

import io.reactivex.Completable
import io.reactivex.Single

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class ProfileMarkIconsDao_Impl(
  __db: RoomDatabase,
) : ProfileMarkIconsDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfProfileMarkIconDb: EntityInsertAdapter<ProfileMarkIconDb>
  init {
    this.__db = __db
    this.__insertAdapterOfProfileMarkIconDb = object : EntityInsertAdapter<ProfileMarkIconDb>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ProfileMarkIconDb` (`id`,`url`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileMarkIconDb) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.url)
      }
    }
  }

  public override fun rxInsert(obj: List<ProfileMarkIconDb>): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfProfileMarkIconDb.insert(_connection, obj)
  }

  public override fun getProfileMarkIcons(): Single<out List<ProfileMarkIconDb>> {
    val _sql: String = "SELECT * FROM ProfileMarkIconDb"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _result: MutableList<ProfileMarkIconDb> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileMarkIconDb
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item = ProfileMarkIconDb(_tmpId,_tmpUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun rxDeleteAllIcons(): Completable {
    val _sql: String = "DELETE FROM ProfileMarkIconDb"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
