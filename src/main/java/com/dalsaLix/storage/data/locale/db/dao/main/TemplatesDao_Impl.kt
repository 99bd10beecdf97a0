/*
 * Room data access for saved message templates in the `TemplatesDb` table. Writes go through one
 * insert adapter, built once in `init`, that binds each entity's six fields and replaces any row
 * with a conflicting key. Reads and the two count-returning operations take a caller-built
 * `SupportSQLiteQuery`, copy its SQL and bindings, and run it on a pooled connection. Rows are
 * mapped by `__readEntity`, which finds each column by name.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndex
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery

import com.dalsaLix.storage.data.locale.db.model.templates.TemplateDbEntity

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "LocalVariableName", "RedundantNullableReturnType", "SimpleRedundantLet", "RemoveRedundantCallsOfConversionMethods", "UNCHECKED_CAST", "ArrayInDataClass")
public class TemplatesDao_Impl(
  __db: RoomDatabase,
) : TemplatesDao() {
  /**
   * Database that supplies the connections used by every call in this class.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused for every `insertOrReplace` call.
   */
  private val __insertAdapterOfTemplateDbEntity: EntityInsertAdapter<TemplateDbEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTemplateDbEntity = object : EntityInsertAdapter<TemplateDbEntity>() {
      // With OR REPLACE, a row whose key conflicts with an existing one deletes the old row first,
      // so an insert never fails on a duplicate key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `TemplatesDb` (`userId`,`messageId`,`groupId`,`name`,`creationDate`,`usageRating`) VALUES (?,?,?,?,?,?)"

      // Parameter indices 1 to 6 follow the column order in `createQuery`. The Int fields
      // `messageId` and `usageRating` are widened to Long, because SQLite stores all integers as
      // 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: TemplateDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.messageId.toLong())
        statement.bindLong(3, entity.groupId)
        statement.bindText(4, entity.name)
        statement.bindLong(5, entity.creationDate)
        statement.bindLong(6, entity.usageRating.toLong())
      }
    }
  }

  /**
   * Runs as one writable transaction, so either the whole list is stored or none of it is. An
   * empty list writes nothing.
   */
  public override fun insertOrReplace(`data`: List<TemplateDbEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTemplateDbEntity.insert(_connection, data)
  }

  public override fun getUserData(query: SupportSQLiteQuery): List<TemplateDbEntity> {
    // Copies the caller's SQL and argument bindings into a Room raw query, so the query object
    // itself is not kept or changed.
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in `finally`, so it is released even if binding, stepping or
      // mapping throws.
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<TemplateDbEntity> = mutableListOf()
        // Each `step()` moves to the next row. The loop ends when rows run out, so a query that
        // matches nothing returns an empty list.
        while (_stmt.step()) {
          _result.add(__readEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first column of the first result row as an Int, or 0 when the query returns no
   * row. For example, a query that returns a single row holding 3 yields 3.
   */
  public override fun deleteUserDataByPrimaryKeys(query: SupportSQLiteQuery): Int {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works the same way as `deleteUserDataByPrimaryKeys`: it returns column 0 of the first row, or
   * 0 when there are no rows.
   */
  public override fun clearUserData(query: SupportSQLiteQuery): Int {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds columns by name on every call, because a raw query may select any subset of columns in
   * any order. A missing numeric column becomes 0. A missing `name` throws
   * `IllegalStateException`, because the field cannot be null.
   */
  private fun __readEntity(_stmt: SQLiteStatement): TemplateDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(_stmt, "userId")
    val _columnIndexOfMessageId: Int = getColumnIndex(_stmt, "messageId")
    val _columnIndexOfGroupId: Int = getColumnIndex(_stmt, "groupId")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "name")
    val _columnIndexOfCreationDate: Int = getColumnIndex(_stmt, "creationDate")
    val _columnIndexOfUsageRating: Int = getColumnIndex(_stmt, "usageRating")
    val _result: TemplateDbEntity
    val _tmpUserId: Long
    if (_columnIndexOfUserId == -1) {
      _tmpUserId = 0
    } else {
      _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
    }
    val _tmpMessageId: Int
    _tmpMessageId = if (_columnIndexOfMessageId == -1) {
      0
    } else {
      // The value is read as Long and narrowed to Int. Kotlin's `toInt()` keeps only the low 32
      // bits.
      _stmt.getLong(_columnIndexOfMessageId).toInt()
    }
    val _tmpGroupId: Long
    if (_columnIndexOfGroupId == -1) {
      _tmpGroupId = 0
    } else {
      _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
    }
    val _tmpName: String
    if (_columnIndexOfName == -1) {
      error("Missing column 'name' for a NON-NULL value, column not found in result.")
    } else {
      _tmpName = _stmt.getText(_columnIndexOfName)
    }
    val _tmpCreationDate: Long
    if (_columnIndexOfCreationDate != -1) {
      _tmpCreationDate = _stmt.getLong(_columnIndexOfCreationDate)
    } else {
      _tmpCreationDate = 0
    }
    val _tmpUsageRating: Int
    _tmpUsageRating = if (_columnIndexOfUsageRating != -1) {
      _stmt.getLong(_columnIndexOfUsageRating).toInt()
    } else {
      0
    }
    _result = TemplateDbEntity(_tmpUserId,_tmpMessageId,_tmpGroupId,_tmpName,_tmpCreationDate,_tmpUsageRating)
    return _result
  }

  public companion object {
    /**
     * Returns an empty list, meaning this DAO needs no Room type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
