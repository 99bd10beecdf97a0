/*
 * Room's implementation of the recommended-folders DAO. `init` builds three statement adapters:
 * insert-or-replace over `userId`, `smartFolder` and `orderIndex`, and delete and update that
 * match a row by `userId` plus `smartFolder`. `rxInsert` wraps the insert adapter in an RxJava
 * `Completable`.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.model.todo.ToDoRecommendedFolderDbEntity

import io.reactivex.Completable

import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "LocalVariableName",
  "RedundantNullableReturnType",
  "SimpleRedundantLet",
  "RemoveRedundantCallsOfConversionMethods",
  "UNCHECKED_CAST",
  "ArrayInDataClass",
)
public class ToDoRecommendedFoldersDao_Impl(
  __db: RoomDatabase,
) : ToDoRecommendedFoldersDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfToDoRecommendedFolderDbEntity:
      EntityInsertAdapter<ToDoRecommendedFolderDbEntity>

  private val __deleteAdapterOfToDoRecommendedFolderDbEntity:
      EntityDeleteOrUpdateAdapter<ToDoRecommendedFolderDbEntity>

  private val __updateAdapterOfToDoRecommendedFolderDbEntity:
      EntityDeleteOrUpdateAdapter<ToDoRecommendedFolderDbEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfToDoRecommendedFolderDbEntity = object :
        EntityInsertAdapter<ToDoRecommendedFolderDbEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ToDoRecommendedFolderDb` (`userId`,`smartFolder`,`orderIndex`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ToDoRecommendedFolderDbEntity) {
        throw NullPointerException()
      }
    }
    this.__deleteAdapterOfToDoRecommendedFolderDbEntity = object :
        EntityDeleteOrUpdateAdapter<ToDoRecommendedFolderDbEntity>() {
      // Rows are identified by the pair `userId` and `smartFolder`, which is used both here and in
      // the update adapter's WHERE clause.
      protected override fun createQuery(): String = "DELETE FROM `ToDoRecommendedFolderDb` WHERE `userId` = ? AND `smartFolder` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ToDoRecommendedFolderDbEntity) {
        throw NullPointerException()
      }
    }
    this.__updateAdapterOfToDoRecommendedFolderDbEntity = object :
        EntityDeleteOrUpdateAdapter<ToDoRecommendedFolderDbEntity>() {
      // UPDATE OR ABORT stops the statement and undoes its changes if the new values break a
      // constraint.
      protected override fun createQuery(): String = "UPDATE OR ABORT `ToDoRecommendedFolderDb` SET `userId` = ?,`smartFolder` = ?,`orderIndex` = ? WHERE `userId` = ? AND `smartFolder` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ToDoRecommendedFolderDbEntity) {
        throw NullPointerException()
      }
    }
  }

  /**
   * Nothing runs until the `Completable` is subscribed. The insert then runs on a writable
   * connection inside a transaction.
   */
  public override fun rxInsert(obj: ToDoRecommendedFolderDbEntity): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfToDoRecommendedFolderDbEntity.insert(_connection, obj)
  }

  public companion object {
    /**
     * Returns an empty list, meaning no Room type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
