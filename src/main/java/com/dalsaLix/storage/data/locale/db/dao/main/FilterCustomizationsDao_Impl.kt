/*
 * Stores and reads per-user filter customizations in the FilterSettingsDb table through Room.
 * Writes use one insert adapter that binds five fields of each entity into an INSERT OR REPLACE.
 * The three query methods take a SupportSQLiteQuery built by the caller and copy its SQL and
 * arguments. They run it on a blocking connection and then either map every row with readEntity or
 * read one integer. The only state is the database handle and the adapter, both set once in init,
 * so nothing is cached between calls.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery.Companion.copyFrom
import androidx.room.util.getColumnIndex
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery

import com.dalsaLix.storage.data.locale.db.database.converter.AppMainConverter
import com.dalsaLix.storage.data.locale.db.model.filter.FilterCustomizationDbEntity

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
internal class FilterCustomizationsDao_Impl(
  __db: RoomDatabase,
) : FilterCustomizationsDao() {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused on every insertOrReplace call; the column order in its SQL fixes
   * bind positions 1 to 5.
   */
  private val __insertAdapterOfFilterCustomizationDbEntity:
      EntityInsertAdapter<FilterCustomizationDbEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfFilterCustomizationDbEntity =
        object : EntityInsertAdapter<FilterCustomizationDbEntity>() {
          // OR REPLACE means a row that collides on a primary key or unique constraint is deleted
          // and the new one inserted, so saving a filter again overwrites it instead of failing.
          protected override fun createQuery(): String =
              "INSERT OR REPLACE INTO `FilterSettingsDb` (`userId`,`filterId`,`icon`,`isHidden`,`fabs`) VALUES (?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: FilterCustomizationDbEntity) {
            // Positions are 1-based and follow the column list: userId 1, filterId 2, icon 3,
            // isHidden 4, fabs 5.
            statement.bindLong(1, entity.userId)
            // filterId is an Int widened to Long; readEntity narrows it back with toInt, so stored
            // Int values come back unchanged.
            statement.bindLong(2, entity.filterId.toLong())
            val _tmpIcon: String?
            _tmpIcon = entity.icon
            // A null icon is stored as SQL NULL, which readEntity turns back into null.
            if (_tmpIcon == null) {
              statement.bindNull(3)
            } else {
              statement.bindText(3, _tmpIcon)
            }
            // SQLite has no boolean type, so true is stored as 1 and false as 0; readEntity treats
            // any non-zero value as true.
            val _tmp: Int = if (entity.isHidden) 1 else 0
            statement.bindLong(4, _tmp.toLong())
            // The buttons list is flattened into one text value for column fabs, and readEntity
            // reverses this with convertStringToStringList.
            val _tmp_1: String = AppMainConverter.convertStringListToString(entity.buttons)
            statement.bindText(5, _tmp_1)
          }
        }
  }

  public override fun insertOrReplace(data: List<FilterCustomizationDbEntity>) {
    // Runs on a writable connection inside one transaction, so if any row of the list throws, the
    // whole list is rolled back; e.g. of three entities, a failure on the second leaves none
    // saved.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfFilterCustomizationDbEntity.insert(_connection, data)
    }
  }

  /**
   * Runs whatever SELECT the caller built and maps each row with readEntity; a query that matches
   * nothing gives an empty list.
   */
  public override fun getUserData(query: SupportSQLiteQuery): List<FilterCustomizationDbEntity> {
    // Copying into Room's raw form lets the caller's SQL and bound arguments be replayed on a
    // statement prepared from this connection.
    val _rawStatement: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawStatement.sql
    // Blocks the calling thread and uses a read-only connection with no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawStatement.getBindingFunction().invoke(_stmt)
        val _result: MutableList<FilterCustomizationDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FilterCustomizationDbEntity
          _item = readEntity(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Result is the first column of the first row the statement yields, narrowed to Int, or 0 when
   * it yields no row; e.g. a first row whose first value is 3 returns 3.
   */
  public override fun deleteUserDataByPrimaryKeys(query: SupportSQLiteQuery): Int {
    val _rawStatement: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawStatement.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawStatement.getBindingFunction().invoke(_stmt)
        var _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Same flow as deleteUserDataByPrimaryKeys; the two differ only in the query the caller passes
   * in.
   */
  public override fun clearUserData(query: SupportSQLiteQuery): Int {
    val _rawStatement: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawStatement.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawStatement.getBindingFunction().invoke(_stmt)
        var _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Maps the current row; columns absent from the raw query fall back to defaults, except 'fabs'.
  private fun readEntity(_stmt: SQLiteStatement): FilterCustomizationDbEntity {
    // Columns are found by name because the caller chooses the column set and order of the raw
    // query; -1 means the column is absent.
    val _columnIndexOfUserId: Int = getColumnIndex(_stmt, "userId")
    val _columnIndexOfFilterId: Int = getColumnIndex(_stmt, "filterId")
    val _columnIndexOfIcon: Int = getColumnIndex(_stmt, "icon")
    val _columnIndexOfIsHidden: Int = getColumnIndex(_stmt, "isHidden")
    val _columnIndexOfButtons: Int = getColumnIndex(_stmt, "fabs")
    val _result: FilterCustomizationDbEntity
    val _tmpUserId: Long
    if (_columnIndexOfUserId == -1) {
      _tmpUserId = 0L
    } else {
      _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
    }
    val _tmpFilterId: Int
    if (_columnIndexOfFilterId == -1) {
      _tmpFilterId = 0
    } else {
      // toInt keeps the low 32 bits, so a stored value outside the Int range would wrap.
      _tmpFilterId = _stmt.getLong(_columnIndexOfFilterId).toInt()
    }
    val _tmpIcon: String?
    if (_columnIndexOfIcon == -1 || _stmt.isNull(_columnIndexOfIcon)) {
      _tmpIcon = null
    } else {
      _tmpIcon = _stmt.getText(_columnIndexOfIcon)
    }
    val _tmpIsHidden: Boolean
    if (_columnIndexOfIsHidden == -1) {
      _tmpIsHidden = false
    } else {
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
      _tmpIsHidden = _tmp != 0
    }
    val _tmpButtons: List<String>
    if (_columnIndexOfButtons == -1) {
      // error throws IllegalStateException, so one query that omits fabs fails the whole read
      // instead of returning partial rows.
      error("Missing column 'fabs' for a NON-NULL value, column not found in result.")
    } else {
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfButtons)
      _tmpButtons = AppMainConverter.convertStringToStringList(_tmp_1)
    }
    _result = FilterCustomizationDbEntity(_tmpUserId, _tmpFilterId, _tmpIcon, _tmpIsHidden,
        _tmpButtons)
    return _result
  }

  public companion object {
    /**
     * Empty because conversions here call AppMainConverter directly, so no converter instance is
     * requested from the database.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
