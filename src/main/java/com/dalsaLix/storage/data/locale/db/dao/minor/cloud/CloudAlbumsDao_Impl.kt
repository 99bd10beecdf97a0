/*
 * Stores and lists a user's cloud album ids in CloudAlbumDb. Inserts are returned as RxJava
 * Completables, so nothing is written until one is subscribed; the read runs at once and blocks
 * its caller. Both inserts use the same INSERT OR REPLACE adapter, so re-adding an existing row
 * replaces it instead of failing.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.cloud

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.cloud.CloudAlbumDb

import io.reactivex.Completable

/**
 * Room's implementation of CloudAlbumsDao, written by hand in the form Room's compiler gives (the
 * first commit has no generated copy). Rows live in CloudAlbumDb.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
class CloudAlbumsDao_Impl(
  __db: RoomDatabase,
) : CloudAlbumsDao() {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfCloudAlbumDb: EntityInsertAdapter<CloudAlbumDb> =
      object : EntityInsertAdapter<CloudAlbumDb>() {
    // OR REPLACE replaces any existing row that conflicts with the new one on a key or unique
    // constraint.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `CloudAlbumDb` (`userId`,`albumId`) VALUES (?,?)"

    // Placeholder 1 is userId and 2 is albumId, in the order of the column list above.
    protected override fun bind(statement: SQLiteStatement, entity: CloudAlbumDb) {
      statement.bindLong(1, entity.userId)
      statement.bindLong(2, entity.albumId)
    }
  }

  /**
   * createCompletable wraps the insert in a writable transaction that runs on subscription. A
   * failing row rolls back the whole list and reaches the subscriber as onError.
   */
  public override fun rxInsert(obj: List<CloudAlbumDb>): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfCloudAlbumDb.insert(_connection, obj)
  }

  /**
   * The single-row overload runs the same adapter and transaction as the list version.
   */
  public override fun rxInsert(obj: CloudAlbumDb): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfCloudAlbumDb.insert(_connection, obj)
  }

  /**
   * Reads every row regardless of user, through a fixed query. The returned list is never null and
   * holds no nulls, even though the declared type allows both; an empty table gives an empty list.
   */
  public override fun getAllData(): List<CloudAlbumDb?>? {
    val _sql: String = "select * from CloudAlbumDb"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Unlike the DAOs in the main database, a missing column throws here instead of falling
        // back to 0.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _result: MutableList<CloudAlbumDb?> = mutableListOf()
        while (_stmt.step()) {
          // Positional arguments: the first value read is userId and the second albumId, so the
          // order must match the constructor's.
          _result.add(CloudAlbumDb(_stmt.getLong(_columnIndexOfUserId), _stmt.getLong(_columnIndexOfAlbumId)))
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
