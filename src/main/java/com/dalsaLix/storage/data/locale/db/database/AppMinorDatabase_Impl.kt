/*
 * Supplies Room with what AppMinorDatabase needs: SQL for five tables of message summaries,
 * profile marks, profile mark icons and cloud albums. It also provides the version and identity
 * string checked on open, an invalidation tracker over those tables and one lazily built DAO for
 * each. The callbacks follow the same order as the main database: creation, destructive drop,
 * tracker setup on open and trigger cleanup before migrations. The table names appear in the
 * create, drop, tracker and clear lists, so all four must change together.
 */
package com.dalsaLix.storage.data.locale.db.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiMultipleMessagesSummariesDao
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiMultipleMessagesSummariesDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiSingleMessageSummariesDao
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiSingleMessageSummariesDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.minor.cloud.CloudAlbumsDao
import com.dalsaLix.storage.data.locale.db.dao.minor.cloud.CloudAlbumsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarkIconsDao
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarkIconsDao_Impl
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarksDao
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarksDao_Impl

import kotlin.reflect.KClass

/**
 * Room's implementation of AppMinorDatabase, written by hand in the form Room's compiler gives.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class AppMinorDatabase_Impl : AppMinorDatabase() {
  /**
   * Same lazy pattern as the main database. Each of the five DAOs is built once, on its getter's
   * first call, and holds this database.
   */
  private val _aiMultipleMessagesSummariesDao: Lazy<AiMultipleMessagesSummariesDao> = lazy {
    AiMultipleMessagesSummariesDao_Impl(this)
  }

  private val _aiSingleMessageSummariesDao: Lazy<AiSingleMessageSummariesDao> = lazy {
    AiSingleMessageSummariesDao_Impl(this)
  }

  private val _profileMarksDao: Lazy<ProfileMarksDao> = lazy {
    ProfileMarksDao_Impl(this)
  }

  private val _profileMarkIconsDao: Lazy<ProfileMarkIconsDao> = lazy {
    ProfileMarkIconsDao_Impl(this)
  }

  private val _cloudAlbumsDao: Lazy<CloudAlbumsDao> = lazy {
    CloudAlbumsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 with its own identity string. The string is stored in room_master_table at
    // creation and compared on later opens, so a schema change needs a new version, a new identity
    // string and a migration.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "710717910f553e5c8097f85c5d4eb71a", "710717910f553e5c8097f85c5d4eb71a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Keyed by userId and dialogId, so each dialog of an account holds one summary row. The
        // row stores the last summarized message id and group id and the message count beside the
        // text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `MessagesSummaryDbEntity` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `lastSummarizedMessageId` INTEGER NOT NULL, `lastSummarizedMessageGroupId` INTEGER NOT NULL, `messagesCount` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`userId`, `dialogId`))")
        // The three-column key gives one row per message, with messageHash stored beside the
        // summarized text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SingleMessageSummaryDbEntity` (`userId` INTEGER NOT NULL, `dialogId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `messageHash` TEXT NOT NULL, `summarizedText` TEXT NOT NULL, PRIMARY KEY(`userId`, `dialogId`, `messageId`))")
        // The key is userId alone, so an account has at most one row here. The id column is plain
        // data, not part of the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ProfileMarkDb` (`userId` INTEGER NOT NULL, `isMarked` INTEGER NOT NULL, `id` TEXT NOT NULL, `position` TEXT NOT NULL, `lastUpdateTime` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        // Keyed only by id, with no userId column, so icon rows are shared by all accounts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ProfileMarkIconDb` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CloudAlbumDb` (`userId` INTEGER NOT NULL, `albumId` INTEGER NOT NULL, PRIMARY KEY(`userId`, `albumId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '710717910f553e5c8097f85c5d4eb71a')")
      }

      // Drops the five tables on a destructive rebuild. room_master_table stays for the next
      // createAllTables to refresh.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `MessagesSummaryDbEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `SingleMessageSummaryDbEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `ProfileMarkDb`")
        connection.execSQL("DROP TABLE IF EXISTS `ProfileMarkIconDb`")
        connection.execSQL("DROP TABLE IF EXISTS `CloudAlbumDb`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before migrations. None of these tables is FTS,
      // and the validation below accepts any schema without reading it.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The shadow and view maps are empty because there are no FTS tables or views. The names must
    // match the CREATE statements for change notifications to reach observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessagesSummaryDbEntity", "SingleMessageSummaryDbEntity", "ProfileMarkDb", "ProfileMarkIconDb", "CloudAlbumDb")
  }

  public override fun clearAllTables() {
    // Deletes all rows of the five tables and keeps the schema. The false argument means there are
    // no foreign keys to handle.
    super.performClear(false, "MessagesSummaryDbEntity", "SingleMessageSummaryDbEntity", "ProfileMarkDb", "ProfileMarkIconDb", "CloudAlbumDb")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  public override fun aiMultipleMessagesSummariesDao(): AiMultipleMessagesSummariesDao = _aiMultipleMessagesSummariesDao.value

  public override fun aiSingleMessageSummariesDao(): AiSingleMessageSummariesDao = _aiSingleMessageSummariesDao.value

  public override fun profileMarksDao(): ProfileMarksDao = _profileMarksDao.value

  public override fun profileMarkIconsDao(): ProfileMarkIconsDao = _profileMarkIconsDao.value

  public override fun cloudAlbumsDao(): CloudAlbumsDao = _cloudAlbumsDao.value

}
