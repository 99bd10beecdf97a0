/*
 * Runs TopicsDao's calls against TopicDb, where each row holds a topic's id, name, icon, order,
 * hidden flag and list of dialog ids for one user. Writes go through an INSERT OR REPLACE adapter
 * inside a transaction. Reads and deletes run SQL the caller builds, copied into Room raw queries
 * and executed with performBlocking. Booleans are stored as 0/1 and order as a 64-bit integer. The
 * dialog id list is stored as text through AppMainConverter in both directions, so the bind step
 * and the row mapper must keep using the same pair of conversions.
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

import com.dalsaLix.storage.data.locale.db.database.converter.AppMainConverter
import com.dalsaLix.storage.data.locale.db.model.topics.TopicDbEntity

/**
 * Room's implementation of TopicsDao, written by hand in the form Room's compiler gives (the first
 * commit has no generated copy). Rows live in TopicDb.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
internal class TopicsDao_Impl(
  __db: RoomDatabase,
) : TopicsDao() {
  private val __db: RoomDatabase = __db

  /**
   * OR REPLACE makes re-saving a topic overwrite any row that conflicts on the table's key or
   * unique constraints, rather than failing.
   */
  private val __insertAdapterOfTopicDbEntity: EntityInsertAdapter<TopicDbEntity> =
      object : EntityInsertAdapter<TopicDbEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `TopicDb` (`userId`,`topicId`,`name`,`icon`,`order`,`isHidden`,`dialogIds`) VALUES (?,?,?,?,?,?,?)"

    // The seven placeholders follow the column list of the INSERT text one for one; `order` is
    // backquoted there because it is an SQL keyword.
    protected override fun bind(statement: SQLiteStatement, entity: TopicDbEntity) {
      statement.bindLong(1, entity.userId)
      statement.bindLong(2, entity.topicId)
      val _tmpName: String? = entity.name
      // A null name or icon is bound as SQL NULL, and the mapper below turns NULL back into null.
      if (_tmpName == null) statement.bindNull(3) else statement.bindText(3, _tmpName)
      val _tmpIcon: String? = entity.icon
      if (_tmpIcon == null) statement.bindNull(4) else statement.bindText(4, _tmpIcon)
      // order is an Int widened to Long for binding; the mapper narrows it back with toInt.
      statement.bindLong(5, entity.order.toLong())
      // true is stored as 1 and false as 0; on reading, any non-zero value counts as hidden.
      statement.bindLong(6, if (entity.isHidden) 1L else 0L)
      // The list is stored as a single text value produced by AppMainConverter, and
      // convertStringToLongList reads it back.
      statement.bindText(7, AppMainConverter.convertLongListToString(entity.dialogIds))
    }
  }

  /**
   * All inserts of one call share a transaction, so either the whole list lands or none of it
   * does.
   */
  public override fun insertOrReplace(list: List<TopicDbEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTopicDbEntity.insert(_connection, list)
  }

  /**
   * The caller's query decides which topics are returned; nothing matching gives an empty list.
   */
  public override fun getUserData(sql: SupportSQLiteQuery): List<TopicDbEntity> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(sql).toRoomRawQuery()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_rawQuery.sql)
      try {
        // Applies the caller's bound arguments before the first step; without this, placeholders
        // would read as NULL.
        _rawQuery.getBindingFunction().invoke(_stmt)
        buildList {
          while (_stmt.step()) {
            add(__entityStatementConverter_TopicDbEntity(_stmt))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteUserDataByPrimaryKeys(sql: SupportSQLiteQuery): Int = __executeRaw(sql)

  /**
   * Clearing and deleting by keys both go through the raw executor; only the caller's SQL differs.
   */
  public override fun clearUserData(sql: SupportSQLiteQuery): Int = __executeRaw(sql)

  /**
   * Returns column 0 of the first result row as an Int, or 0 when the statement produces no row.
   */
  private fun __executeRaw(sql: SupportSQLiteQuery): Int {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(sql).toRoomRawQuery()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_rawQuery.sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column is looked up by name, and any column missing from the caller's SELECT falls back
   * to a default: 0 for ids and order, null for name and icon, false for isHidden, an empty list
   * for dialogIds.
   */
  private fun __entityStatementConverter_TopicDbEntity(statement: SQLiteStatement): TopicDbEntity {
    val _columnIndexOfUserId: Int = getColumnIndex(statement, "userId")
    val _columnIndexOfTopicId: Int = getColumnIndex(statement, "topicId")
    val _columnIndexOfName: Int = getColumnIndex(statement, "name")
    val _columnIndexOfIcon: Int = getColumnIndex(statement, "icon")
    val _columnIndexOfOrder: Int = getColumnIndex(statement, "order")
    val _columnIndexOfIsHidden: Int = getColumnIndex(statement, "isHidden")
    val _columnIndexOfDialogIds: Int = getColumnIndex(statement, "dialogIds")
    return TopicDbEntity(
      userId = if (_columnIndexOfUserId == -1) 0L else statement.getLong(_columnIndexOfUserId),
      topicId = if (_columnIndexOfTopicId == -1) 0L else statement.getLong(_columnIndexOfTopicId),
      name = if (_columnIndexOfName == -1 || statement.isNull(_columnIndexOfName)) null else statement.getText(_columnIndexOfName),
      icon = if (_columnIndexOfIcon == -1 || statement.isNull(_columnIndexOfIcon)) null else statement.getText(_columnIndexOfIcon),
      order = if (_columnIndexOfOrder == -1) 0 else statement.getLong(_columnIndexOfOrder).toInt(),
      isHidden = _columnIndexOfIsHidden != -1 && statement.getLong(_columnIndexOfIsHidden).toInt() != 0,
      dialogIds = if (_columnIndexOfDialogIds == -1) emptyList() else AppMainConverter.convertStringToLongList(statement.getText(_columnIndexOfDialogIds)),
    )
  }

  public companion object {
    /**
     * No provided type converters are listed; the dialog id list goes through AppMainConverter by
     * direct calls on the class.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
