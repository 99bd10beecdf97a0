package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement

import com.dalsaLix.storage.data.locale.db.database.converter.ToDoConverter
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoFolderDbEntity
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoInviteLinkDbEntity

import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * Each public method opens its own connection from the database given to the constructor, so
 * callers never hold or pass connections themselves.
 */
@Suppress("unchecked_cast", "LocalVariableName")
public class ToDoFoldersDao_Impl(
  __db: RoomDatabase,
) : ToDoFoldersDao() {
  private val __db: RoomDatabase

  /**
   * One instance is shared by all three adapters and every query, so invite links are written and
   * parsed by the same pair of methods.
   */
  private val __toDoConverter: ToDoConverter = ToDoConverter()

  /**
   * Writes all eight columns; because of OR REPLACE, a row that clashes with an existing one on a
   * key or unique constraint replaces it rather than failing.
   */
  private val __insertAdapterOfToDoFolderDbEntity: EntityInsertAdapter<ToDoFolderDbEntity>

  /**
   * Matches rows on the same five columns that updates and single-folder lookups use, so deleting
   * an entity only removes a row whose five values are all equal to it.
   */
  private val __deleteAdapterOfToDoFolderDbEntity: EntityDeleteOrUpdateAdapter<ToDoFolderDbEntity>

  /**
   * Uses OR ABORT, so a constraint violation aborts the statement instead of replacing or ignoring
   * rows.
   */
  private val __updateAdapterOfToDoFolderDbEntity: EntityDeleteOrUpdateAdapter<ToDoFolderDbEntity>
  /**
   * The adapters are vals, so they must be assigned here; none of them runs SQL until a public
   * method hands it a connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfToDoFolderDbEntity = object : EntityInsertAdapter<ToDoFolderDbEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `ToDoFolderDb` (`userId`,`folderId`,`smartFolder`,`name`,`createdBy`,`orderIndex`,`totalTasks`,`inviteLinks`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 8 follow the column order in the INSERT text, so adding or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: ToDoFolderDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.folderId)
        statement.bindText(3, entity.smartFolder)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.createdBy)
        statement.bindLong(6, entity.orderIndex.toLong())
        // totalTasks is nullable and needs bindNull; for example null binds SQL NULL at position
        // 7, while 5 binds the integer 5.
        val _tmpTotalTasks: Int? = entity.totalTasks
        if (_tmpTotalTasks == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTotalTasks.toLong())
        }
        // The whole list becomes one string, so an empty list still binds a text value rather than
        // NULL.
        val _tmp: String = __toDoConverter.fromInviteLinksList(entity.inviteLinks)
        statement.bindText(8, _tmp)
      }
    }
    this.__deleteAdapterOfToDoFolderDbEntity = object : EntityDeleteOrUpdateAdapter<ToDoFolderDbEntity>() {
      protected override fun createQuery(): String =
          "DELETE FROM `ToDoFolderDb` WHERE `userId` = ? AND `folderId` = ? AND `smartFolder` = ? AND `name` = ? AND `createdBy` = ?"

      // Only the five matched columns are bound, in the same order as the WHERE clause;
      // orderIndex, totalTasks and inviteLinks play no part in which row is deleted.
      protected override fun bind(statement: SQLiteStatement, entity: ToDoFolderDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.folderId)
        statement.bindText(3, entity.smartFolder)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.createdBy)
      }
    }
    this.__updateAdapterOfToDoFolderDbEntity = object : EntityDeleteOrUpdateAdapter<ToDoFolderDbEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `ToDoFolderDb` SET `userId` = ?,`folderId` = ?,`smartFolder` = ?,`name` = ?,`createdBy` = ?,`orderIndex` = ?,`totalTasks` = ?,`inviteLinks` = ? WHERE `userId` = ? AND `folderId` = ? AND `smartFolder` = ? AND `name` = ? AND `createdBy` = ?"

      // Positions 1 to 8 carry the new values, and positions 9 to 13 carry the match values taken
      // from the same entity.
      protected override fun bind(statement: SQLiteStatement, entity: ToDoFolderDbEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.folderId)
        statement.bindText(3, entity.smartFolder)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.createdBy)
        statement.bindLong(6, entity.orderIndex.toLong())
        val _tmpTotalTasks: Int? = entity.totalTasks
        if (_tmpTotalTasks == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTotalTasks.toLong())
        }
        val _tmp: String = __toDoConverter.fromInviteLinksList(entity.inviteLinks)
        statement.bindText(8, _tmp)
        // The WHERE values come from the entity itself, so the five matched columns are set to
        // what they already were, and a row is found only if one already holds exactly those five
        // values.
        statement.bindLong(9, entity.userId)
        statement.bindText(10, entity.folderId)
        statement.bindText(11, entity.smartFolder)
        statement.bindText(12, entity.name)
        statement.bindText(13, entity.createdBy)
      }
    }
  }

  /**
   * Nothing is written until the Completable is subscribed; the insert then runs in a write
   * transaction and errors from SQLite reach the subscriber as onError.
   */
  public override fun rxInsert(obj: ToDoFolderDbEntity): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfToDoFolderDbEntity.insert(_connection, obj)
  }

  /**
   * Blocks the calling thread until the insert commits or throws.
   */
  public override fun insertFolder(folder: ToDoFolderDbEntity) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfToDoFolderDbEntity.insert(_connection, folder)
    }
  }

  /**
   * handleMultiple runs the delete once per list entry inside the single transaction opened here,
   * so either all rows go or none do; an empty list deletes nothing.
   */
  public override fun deleteFolders(folders: List<ToDoFolderDbEntity>) {
    performBlocking(__db, false, true) { _connection ->
      __deleteAdapterOfToDoFolderDbEntity.handleMultiple(_connection, folders)
    }
  }

  /**
   * If no row has the entity's five match values, the UPDATE changes nothing and no error is
   * raised.
   */
  public override fun updateFolder(folder: ToDoFolderDbEntity) {
    performBlocking(__db, false, true) { _connection ->
      __updateAdapterOfToDoFolderDbEntity.handle(_connection, folder)
    }
  }

  // Runs the base implementation inside a write transaction.
  public override fun removeInviteLinkLocally(
    userId: Long,
    folderId: String,
    linkId: String,
  ) {
    // The connection is ignored because the base method does its own work; any DAO calls it makes
    // on this thread join this one transaction, so they commit together or an exception rolls all
    // of them back.
    performBlocking(__db, false, true) { _ ->
      super@ToDoFoldersDao_Impl.removeInviteLinkLocally(userId, folderId, linkId)
    }
  }

  /**
   * Same wrapping as above: the base upsert logic for the whole list runs in one write
   * transaction.
   */
  public override fun upsertFolders(userId: Long, folders: List<ToDoFolderDbEntity>) {
    performBlocking(__db, false, true) { _ ->
      super@ToDoFoldersDao_Impl.upsertFolders(userId, folders)
    }
  }

  /**
   * Wraps the base single-folder upsert in one write transaction.
   */
  public override fun upsertFolder(folder: ToDoFolderDbEntity) {
    performBlocking(__db, false, true) { _ ->
      super@ToDoFoldersDao_Impl.upsertFolder(folder)
    }
  }

  public override fun getFolderFlowable(
    userId: Long,
    folderId: String,
    smartFolder: String,
    name: String,
    createdBy: String,
  ): Flowable<ToDoFolderDbEntity> {
    // trimMargin strips everything up to each leading bar, leaving plain SQL with surrounding
    // blank lines that SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM ToDoFolderDb 
        |        WHERE userId = ? 
        |          AND folderId = ? 
        |          AND smartFolder = ? 
        |          AND name = ? 
        |          AND createdBy = ?
        |    
        """.trimMargin()
    // The second argument asks for no transaction, and the table array tells Room which table
    // changes should trigger a re-query.
    return RxRoom.createFlowable(__db, false, arrayOf("ToDoFolderDb")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, a column lookup or the converter
      // throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, folderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, smartFolder)
        _argIndex = 4
        _stmt.bindText(_argIndex, name)
        _argIndex = 5
        _stmt.bindText(_argIndex, createdBy)
        // Column positions are looked up once by name before stepping; a missing column throws
        // here rather than returning wrong data.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSmartFolder: Int = getColumnIndexOrThrow(_stmt, "smartFolder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTotalTasks: Int = getColumnIndexOrThrow(_stmt, "totalTasks")
        val _columnIndexOfInviteLinks: Int = getColumnIndexOrThrow(_stmt, "inviteLinks")
        val _result: ToDoFolderDbEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpFolderId: String
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          val _tmpSmartFolder: String
          _tmpSmartFolder = _stmt.getText(_columnIndexOfSmartFolder)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpOrderIndex: Int
          // The integer column is read as a Long and narrowed with toInt, which keeps only its low
          // 32 bits.
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTotalTasks: Int?
          if (_stmt.isNull(_columnIndexOfTotalTasks)) {
            _tmpTotalTasks = null
          } else {
            _tmpTotalTasks = _stmt.getLong(_columnIndexOfTotalTasks).toInt()
          }
          val _tmpInviteLinks: List<ToDoInviteLinkDbEntity>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfInviteLinks)
          // The stored text is turned back into the list by the same converter that produced it on
          // write.
          _tmpInviteLinks = __toDoConverter.toInviteLinksList(_tmp)
          _result = ToDoFolderDbEntity(_tmpUserId,_tmpFolderId,_tmpSmartFolder,_tmpName,_tmpCreatedBy,_tmpOrderIndex,_tmpTotalTasks,_tmpInviteLinks)
        } else {
          // When no row matches, the lambda yields null instead of an entity.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFoldersFlowable(userId: Long): Flowable<List<ToDoFolderDbEntity>> {
    val _sql: String = "SELECT * FROM ToDoFolderDb WHERE userId = ? ORDER BY orderIndex ASC"
    return RxRoom.createFlowable(__db, false, arrayOf("ToDoFolderDb")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSmartFolder: Int = getColumnIndexOrThrow(_stmt, "smartFolder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTotalTasks: Int = getColumnIndexOrThrow(_stmt, "totalTasks")
        val _columnIndexOfInviteLinks: Int = getColumnIndexOrThrow(_stmt, "inviteLinks")
        // Starts empty, so a user with no folders yields an empty list rather than null.
        val _result: MutableList<ToDoFolderDbEntity> = mutableListOf()
        // Each step reads one row in orderIndex order, and rows are appended in that order.
        while (_stmt.step()) {
          val _item: ToDoFolderDbEntity
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpFolderId: String
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          val _tmpSmartFolder: String
          _tmpSmartFolder = _stmt.getText(_columnIndexOfSmartFolder)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTotalTasks: Int?
          if (_stmt.isNull(_columnIndexOfTotalTasks)) {
            _tmpTotalTasks = null
          } else {
            _tmpTotalTasks = _stmt.getLong(_columnIndexOfTotalTasks).toInt()
          }
          val _tmpInviteLinks: List<ToDoInviteLinkDbEntity>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfInviteLinks)
          _tmpInviteLinks = __toDoConverter.toInviteLinksList(_tmp)
          _item = ToDoFolderDbEntity(_tmpUserId,_tmpFolderId,_tmpSmartFolder,_tmpName,_tmpCreatedBy,_tmpOrderIndex,_tmpTotalTasks,_tmpInviteLinks)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-time blocking form of getFoldersFlowable with the same SQL and ordering; true, false means
   * a read-only connection with no transaction.
   */
  public override fun getFolders(userId: Long): List<ToDoFolderDbEntity> {
    val _sql: String = "SELECT * FROM ToDoFolderDb WHERE userId = ? ORDER BY orderIndex ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSmartFolder: Int = getColumnIndexOrThrow(_stmt, "smartFolder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTotalTasks: Int = getColumnIndexOrThrow(_stmt, "totalTasks")
        val _columnIndexOfInviteLinks: Int = getColumnIndexOrThrow(_stmt, "inviteLinks")
        val _result: MutableList<ToDoFolderDbEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ToDoFolderDbEntity
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpFolderId: String
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          val _tmpSmartFolder: String
          _tmpSmartFolder = _stmt.getText(_columnIndexOfSmartFolder)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTotalTasks: Int?
          if (_stmt.isNull(_columnIndexOfTotalTasks)) {
            _tmpTotalTasks = null
          } else {
            _tmpTotalTasks = _stmt.getLong(_columnIndexOfTotalTasks).toInt()
          }
          val _tmpInviteLinks: List<ToDoInviteLinkDbEntity>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfInviteLinks)
          _tmpInviteLinks = __toDoConverter.toInviteLinksList(_tmp)
          _item = ToDoFolderDbEntity(_tmpUserId,_tmpFolderId,_tmpSmartFolder,_tmpName,_tmpCreatedBy,_tmpOrderIndex,_tmpTotalTasks,_tmpInviteLinks)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many folders belong to the user; for example, two rows for userId 7 give 2.
   */
  public override fun getFoldersCount(userId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM ToDoFolderDb WHERE userId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _result: Int
        // COUNT(*) yields a row even when nothing matches, so 0 normally comes from that row; the
        // else branch also returns 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the only result column, so it is read at index 0.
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
   * Blocking, read-only counterpart of getFolderFlowable with the same five-value match.
   */
  public override fun getFolderSync(
    userId: Long,
    folderId: String,
    smartFolder: String,
    name: String,
    createdBy: String,
  ): ToDoFolderDbEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM ToDoFolderDb 
        |        WHERE userId = ? 
        |          AND folderId = ? 
        |          AND smartFolder = ? 
        |          AND name = ? 
        |          AND createdBy = ?
        |    
        """.trimMargin()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, folderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, smartFolder)
        _argIndex = 4
        _stmt.bindText(_argIndex, name)
        _argIndex = 5
        _stmt.bindText(_argIndex, createdBy)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSmartFolder: Int = getColumnIndexOrThrow(_stmt, "smartFolder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTotalTasks: Int = getColumnIndexOrThrow(_stmt, "totalTasks")
        val _columnIndexOfInviteLinks: Int = getColumnIndexOrThrow(_stmt, "inviteLinks")
        val _result: ToDoFolderDbEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpFolderId: String
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          val _tmpSmartFolder: String
          _tmpSmartFolder = _stmt.getText(_columnIndexOfSmartFolder)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTotalTasks: Int?
          if (_stmt.isNull(_columnIndexOfTotalTasks)) {
            _tmpTotalTasks = null
          } else {
            _tmpTotalTasks = _stmt.getLong(_columnIndexOfTotalTasks).toInt()
          }
          val _tmpInviteLinks: List<ToDoInviteLinkDbEntity>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfInviteLinks)
          _tmpInviteLinks = __toDoConverter.toInviteLinksList(_tmp)
          _result = ToDoFolderDbEntity(_tmpUserId,_tmpFolderId,_tmpSmartFolder,_tmpName,_tmpCreatedBy,_tmpOrderIndex,_tmpTotalTasks,_tmpInviteLinks)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on userId and folderId alone, which can fit several rows that differ in smartFolder,
   * name or createdBy.
   */
  public override fun getFolderByFolderId(userId: Long, folderId: String): ToDoFolderDbEntity? {
    // LIMIT 1 with no ORDER BY means that, when several rows fit, which one comes back is not
    // fixed by the query.
    val _sql: String = """
        |
        |        SELECT * FROM ToDoFolderDb
        |        WHERE userId = ? AND folderId = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, folderId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSmartFolder: Int = getColumnIndexOrThrow(_stmt, "smartFolder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfTotalTasks: Int = getColumnIndexOrThrow(_stmt, "totalTasks")
        val _columnIndexOfInviteLinks: Int = getColumnIndexOrThrow(_stmt, "inviteLinks")
        val _result: ToDoFolderDbEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpFolderId: String
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          val _tmpSmartFolder: String
          _tmpSmartFolder = _stmt.getText(_columnIndexOfSmartFolder)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpTotalTasks: Int?
          if (_stmt.isNull(_columnIndexOfTotalTasks)) {
            _tmpTotalTasks = null
          } else {
            _tmpTotalTasks = _stmt.getLong(_columnIndexOfTotalTasks).toInt()
          }
          val _tmpInviteLinks: List<ToDoInviteLinkDbEntity>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfInviteLinks)
          _tmpInviteLinks = __toDoConverter.toInviteLinksList(_tmp)
          _result = ToDoFolderDbEntity(_tmpUserId,_tmpFolderId,_tmpSmartFolder,_tmpName,_tmpCreatedBy,_tmpOrderIndex,_tmpTotalTasks,_tmpInviteLinks)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only the inviteLinks column of the row matching all five values; no other column
   * changes and nothing is returned.
   */
  public override fun updateFolderLinks(
    userId: Long,
    folderId: String,
    smartFolder: String,
    name: String,
    createdBy: String,
    inviteLinks: List<ToDoInviteLinkDbEntity>,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE ToDoFolderDb
        |        SET inviteLinks = ?
        |        WHERE userId = ?
        |          AND folderId = ?
        |          AND smartFolder = ?
        |          AND name = ?
        |          AND createdBy = ?
        |    
        """.trimMargin()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The list is serialised first because the SET value is placeholder 1, ahead of the five
        // WHERE values at 2 to 6.
        val _tmp: String = __toDoConverter.fromInviteLinksList(inviteLinks)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 3
        _stmt.bindText(_argIndex, folderId)
        _argIndex = 4
        _stmt.bindText(_argIndex, smartFolder)
        _argIndex = 5
        _stmt.bindText(_argIndex, name)
        _argIndex = 6
        _stmt.bindText(_argIndex, createdBy)
        // A single step runs the UPDATE; if no row matches it completes without changing anything.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a user's rows whose folderId or smartFolder equals the given id, inside a write
   * transaction.
   */
  public override fun deleteFolder(userId: Long, folderId: String): Unit {
    val _sql: String = "DELETE FROM ToDoFolderDb WHERE userId = ? AND (folderId = ? OR smartFolder = ?)"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        // The same id is bound twice, once for each side of the OR; for example deleteFolder(7,
        // "abc") removes user 7's rows with folderId "abc" and also those with smartFolder "abc".
        _stmt.bindText(_argIndex, folderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, folderId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every folder row for the user; if the user has none, nothing happens.
   */
  public override fun deleteAllFoldersByUserId(userId: Long): Unit {
    val _sql: String = "DELETE FROM ToDoFolderDb WHERE userId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
