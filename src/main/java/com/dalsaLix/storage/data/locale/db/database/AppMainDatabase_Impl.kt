/*
 * Supplies Room with what AppMainDatabase needs: SQL that creates and drops fifteen tables, the
 * version and identity string checked on open, an invalidation tracker over those tables, and one
 * lazily built DAO per table group. All tables except BookmarkMessageDbEntity put userId first in
 * their primary key. Room takes the open delegate and the tracker from the factory methods below
 * and runs the delegate's callbacks when a connection is created, upgraded or opened. The DAOs
 * receive this object to run their queries. The fifteen table names appear in the create, drop,
 * tracker and clear lists, so adding or renaming a table means changing all four.
 */
package com.dalsaLix.storage.data.locale.db.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.dalsaLix.storage.data.locale.db.dao.main.AlbumsDao
import com.dalsaLix.storage.data.locale.db.dao.main.AlbumsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.BookmarksDao
import com.dalsaLix.storage.data.locale.db.dao.main.BookmarksDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.DialogPasscodesDao
import com.dalsaLix.storage.data.locale.db.dao.main.DialogPasscodesDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.DialogTranslationsDao
import com.dalsaLix.storage.data.locale.db.dao.main.DialogTranslationsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.FilterCustomizationsDao
import com.dalsaLix.storage.data.locale.db.dao.main.FilterCustomizationsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.HiddenDialogsDao
import com.dalsaLix.storage.data.locale.db.dao.main.HiddenDialogsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.MessagesFiltersDao
import com.dalsaLix.storage.data.locale.db.dao.main.MessagesFiltersDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.PlaylistsDao
import com.dalsaLix.storage.data.locale.db.dao.main.PlaylistsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.RecentDialogsDao
import com.dalsaLix.storage.data.locale.db.dao.main.RecentDialogsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.RecentMiniAppsDao
import com.dalsaLix.storage.data.locale.db.dao.main.RecentMiniAppsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.RevealedStopWordSpoilersDao
import com.dalsaLix.storage.data.locale.db.dao.main.RevealedStopWordSpoilersDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.TemplatesDao
import com.dalsaLix.storage.data.locale.db.dao.main.TemplatesDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoFoldersDao
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoFoldersDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoRecommendedFoldersDao
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoRecommendedFoldersDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.main.TopicsDao
import com.dalsaLix.storage.data.locale.db.dao.main.TopicsDao_Impl

import kotlin.reflect.KClass

/**
 * Room's implementation of AppMainDatabase, written by hand in the form Room's compiler gives.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class AppMainDatabase_Impl : AppMainDatabase() {
  /**
   * Each DAO field is a Kotlin lazy in the default synchronized mode. The implementation is
   * constructed on the first getter call, and concurrent first calls still share one instance.
   * This field and the fourteen after it follow the same pattern, and the getters at the end of
   * the class read their value.
   */
  private val _bookmarksDao: Lazy<BookmarksDao> = lazy {
    BookmarksDao_Impl(this)
  }

  private val _dialogPasscodesDao: Lazy<DialogPasscodesDao> = lazy {
    DialogPasscodesDao_Impl(this)
  }

  private val _dialogTranslationsDao: Lazy<DialogTranslationsDao> = lazy {
    DialogTranslationsDao_Impl(this)
  }

  private val _filterCustomizationsDao: Lazy<FilterCustomizationsDao> = lazy {
    FilterCustomizationsDao_Impl(this)
  }

  private val _hiddenDialogsDao: Lazy<HiddenDialogsDao> = lazy {
    HiddenDialogsDao_Impl(this)
  }

  private val _messagesFiltersDao: Lazy<MessagesFiltersDao> = lazy {
    MessagesFiltersDao_Impl(this)
  }

  private val _playlistsDao: Lazy<PlaylistsDao> = lazy {
    PlaylistsDao_Impl(this)
  }

  private val _recentDialogsDao: Lazy<RecentDialogsDao> = lazy {
    RecentDialogsDao_Impl(this)
  }

  private val _recentMiniAppsDao: Lazy<RecentMiniAppsDao> = lazy {
    RecentMiniAppsDao_Impl(this)
  }

  private val _revealedStopWordSpoilersDao: Lazy<RevealedStopWordSpoilersDao> = lazy {
    RevealedStopWordSpoilersDao_Impl(this)
  }

  private val _templatesDao: Lazy<TemplatesDao> = lazy {
    TemplatesDao_Impl(this)
  }

  private val _toDoFoldersDao: Lazy<ToDoFoldersDao> = lazy {
    ToDoFoldersDao_Impl(this)
  }

  private val _toDoRecommendedFoldersDao: Lazy<ToDoRecommendedFoldersDao> = lazy {
    ToDoRecommendedFoldersDao_Impl(this)
  }

  private val _topicsDao: Lazy<TopicsDao> = lazy {
    TopicsDao_Impl(this)
  }

  private val _albumsDao: Lazy<AlbumsDao> = lazy {
    AlbumsDao_Impl(this)
  }

  /**
   * The delegate carries schema version 1 and passes the same string as both identity hash and
   * legacy identity hash. When an existing file is opened, Room compares the string stored in
   * room_master_table with these and throws if neither matches. Any schema change therefore needs
   * a new version, a new identity string and a migration, because the builder in DatabaseModule
   * registers none.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "ee7adf20f08f1af3dd86d77305ad4f56", "ee7adf20f08f1af3dd86d77305ad4f56") {
      // Runs when Room creates a fresh database file. IF NOT EXISTS makes a rerun harmless. SQLite
      // has no boolean type, so flag columns such as isLocked are plain INTEGER. Nullable columns
      // are the ones declared without NOT NULL, such as inTextTranslateTargetLangCode or
      // serializedBotUser.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `BookmarkMessageDbEntity` (`chatId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `originalPeerId` INTEGER NOT NULL, `originalSenderId` INTEGER NOT NULL, `originalMessageId` INTEGER NOT NULL, PRIMARY KEY(`chatId`, `messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DialogPasscodeConfigDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `hash` TEXT NOT NULL, `salt` TEXT NOT NULL, `isUseFingerprint` INTEGER NOT NULL, `isLocked` INTEGER NOT NULL, `badPasscodeTries` INTEGER NOT NULL, `passcodeRetryInMs` INTEGER NOT NULL, `lastUptimeMillis` INTEGER NOT NULL, `timeout` INTEGER NOT NULL, `lastAcceptedTime` INTEGER NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DialogTranslationSettingsDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `isInTextTranslateEnabled` INTEGER NOT NULL, `inTextTranslateTargetLangCode` TEXT, `isOutTextTranslateEnabled` INTEGER NOT NULL, `outTextTranslateTargetLangCode` TEXT NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `FilterSettingsDb` (`userId` INTEGER NOT NULL, `filterId` INTEGER NOT NULL, `icon` TEXT, `isHidden` INTEGER NOT NULL, `fabs` TEXT NOT NULL, PRIMARY KEY(`userId`, `filterId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `HiddenChatsDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `MessagesFilterDb` (`userId` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `words` TEXT NOT NULL, `excludedPeerIds` TEXT NOT NULL, `excludedCategoriesIds` TEXT NOT NULL, `isCustom` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, PRIMARY KEY(`userId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistsDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `messageIds` TEXT NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `HistoryDialogDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `userName` TEXT NOT NULL, `creationDate` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RecentMiniAppDb` (`userId` INTEGER NOT NULL, `botUsername` TEXT NOT NULL, `lastUsed` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `serializedBotUser` BLOB, PRIMARY KEY(`userId`, `botUsername`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RevealedStopWordSpoilerDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, PRIMARY KEY(`userId`, `dialogId`, `messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TemplatesDb` (`userId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `creationDate` INTEGER NOT NULL, `usageRating` INTEGER NOT NULL, PRIMARY KEY(`userId`, `messageId`))")
        // The primary key spans five columns. Two rows with the same userId and folderId but
        // different names, say 'Work' and 'Home', are therefore separate rows, and an insert with
        // a changed name can't collide with the old row's key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ToDoFolderDb` (`userId` INTEGER NOT NULL, `folderId` TEXT NOT NULL, `smartFolder` TEXT NOT NULL, `name` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `totalTasks` INTEGER, `inviteLinks` TEXT NOT NULL, PRIMARY KEY(`userId`, `folderId`, `smartFolder`, `name`, `createdBy`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ToDoRecommendedFolderDb` (`userId` INTEGER NOT NULL, `smartFolder` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`userId`, `smartFolder`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TopicDb` (`userId` INTEGER NOT NULL, `topicId` INTEGER NOT NULL, `name` TEXT, `icon` TEXT, `order` INTEGER NOT NULL, `isHidden` INTEGER NOT NULL, `dialogIds` TEXT NOT NULL, PRIMARY KEY(`userId`, `topicId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `AlbumsDb` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        // The identity string lives in a single row with id 42. INSERT OR REPLACE overwrites that
        // row instead of adding a second one, and Room reads this row back on later opens for the
        // identity check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ee7adf20f08f1af3dd86d77305ad4f56')")
      }

      // Room calls this when it falls back to a destructive rebuild, and createAllTables runs
      // afterward. room_master_table isn't dropped; the next createAllTables replaces its identity
      // row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `BookmarkMessageDbEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `DialogPasscodeConfigDb`")
        connection.execSQL("DROP TABLE IF EXISTS `DialogTranslationSettingsDb`")
        connection.execSQL("DROP TABLE IF EXISTS `FilterSettingsDb`")
        connection.execSQL("DROP TABLE IF EXISTS `HiddenChatsDb`")
        connection.execSQL("DROP TABLE IF EXISTS `MessagesFilterDb`")
        connection.execSQL("DROP TABLE IF EXISTS `PlaylistsDb`")
        connection.execSQL("DROP TABLE IF EXISTS `HistoryDialogDb`")
        connection.execSQL("DROP TABLE IF EXISTS `RecentMiniAppDb`")
        connection.execSQL("DROP TABLE IF EXISTS `RevealedStopWordSpoilerDb`")
        connection.execSQL("DROP TABLE IF EXISTS `TemplatesDb`")
        connection.execSQL("DROP TABLE IF EXISTS `ToDoFolderDb`")
        connection.execSQL("DROP TABLE IF EXISTS `ToDoRecommendedFolderDb`")
        connection.execSQL("DROP TABLE IF EXISTS `TopicDb`")
        connection.execSQL("DROP TABLE IF EXISTS `AlbumsDb`")
      }

      // No extra work is needed after the tables are created, and onPostMigrate below likewise
      // does nothing after a migration.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Hands the opened connection to the invalidation tracker so it can install its
      // change-tracking table and triggers. Without this call, observers of these tables would not
      // be told about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Room calls this before it runs migrations. dropFtsSyncTriggers removes Room's full-text
      // content-sync triggers so that migrations can change tables. The tables created here are
      // plain, not FTS, so they declare no such triggers.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Returns a valid result with no message and never queries the connection, so after a
      // migration Room accepts whatever columns the tables hold.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * The shadow table map is empty because no table is FTS, and the view map is empty because no
   * views exist. The names must be spelled as in the CREATE statements, since the tracker installs
   * its triggers by these names. A table left out here never notifies observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "BookmarkMessageDbEntity", "DialogPasscodeConfigDb", "DialogTranslationSettingsDb", "FilterSettingsDb", "HiddenChatsDb", "MessagesFilterDb", "PlaylistsDb", "HistoryDialogDb", "RecentMiniAppDb", "RevealedStopWordSpoilerDb", "TemplatesDb", "ToDoFolderDb", "ToDoRecommendedFolderDb", "TopicDb", "AlbumsDb")
  }

  /**
   * Deletes every row of the fifteen tables and keeps both the schema and room_master_table. The
   * false argument tells Room there are no foreign keys, so it doesn't toggle foreign key
   * enforcement around the deletes.
   */
  public override fun clearAllTables() {
    super.performClear(false, "BookmarkMessageDbEntity", "DialogPasscodeConfigDb", "DialogTranslationSettingsDb", "FilterSettingsDb", "HiddenChatsDb", "MessagesFilterDb", "PlaylistsDb", "HistoryDialogDb", "RecentMiniAppDb", "RevealedStopWordSpoilerDb", "TemplatesDb", "ToDoFolderDb", "ToDoRecommendedFolderDb", "TopicDb", "AlbumsDb")
  }

  /**
   * Empty, so no type converter has to be handed to the builder as an instance.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

  /**
   * At schema version 1 there is nothing to migrate automatically. No specs are required, and
   * createAllTables below returns no migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  /**
   * Each getter returns its lazy DAO, constructing it on the first call. DatabaseModule calls each
   * getter once and keeps the result as a singleton.
   */
  public override fun bookmarksDao(): BookmarksDao = _bookmarksDao.value

  public override fun dialogPasscodesDao(): DialogPasscodesDao = _dialogPasscodesDao.value

  public override fun dialogTranslationsDao(): DialogTranslationsDao = _dialogTranslationsDao.value

  public override fun filterCustomizationsDao(): FilterCustomizationsDao = _filterCustomizationsDao.value

  public override fun hiddenDialogsDao(): HiddenDialogsDao = _hiddenDialogsDao.value

  public override fun messagesFiltersDao(): MessagesFiltersDao = _messagesFiltersDao.value

  public override fun playlistsDao(): PlaylistsDao = _playlistsDao.value

  public override fun recentDialogsDao(): RecentDialogsDao = _recentDialogsDao.value

  public override fun recentMiniAppsDao(): RecentMiniAppsDao = _recentMiniAppsDao.value

  public override fun revealedStopWordSpoilersDao(): RevealedStopWordSpoilersDao = _revealedStopWordSpoilersDao.value

  public override fun templatesDao(): TemplatesDao = _templatesDao.value

  public override fun toDoFoldersDao(): ToDoFoldersDao = _toDoFoldersDao.value

  public override fun toDoRecommendedFoldersDao(): ToDoRecommendedFoldersDao = _toDoRecommendedFoldersDao.value

  public override fun topicsDao(): TopicsDao = _topicsDao.value

  public override fun albumsDao(): AlbumsDao = _albumsDao.value

}
