/*
 * Declares the main Room database. Each abstract accessor hands out one DAO, and each DAO runs its
 * queries on this database. DAOs such as AlbumsDao_Impl take the RoomDatabase in their constructor
 * and send every read and write through it. exportSchema = false means no schema file is written
 * for this version.
 */
package com.dalsaLix.storage.data.locale.db.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dalsaLix.storage.data.locale.db.dao.main.AlbumsDao
import com.dalsaLix.storage.data.locale.db.dao.main.BookmarksDao
import com.dalsaLix.storage.data.locale.db.dao.main.DialogPasscodesDao
import com.dalsaLix.storage.data.locale.db.dao.main.DialogTranslationsDao
import com.dalsaLix.storage.data.locale.db.dao.main.FilterCustomizationsDao
import com.dalsaLix.storage.data.locale.db.dao.main.HiddenDialogsDao
import com.dalsaLix.storage.data.locale.db.dao.main.MessagesFiltersDao
import com.dalsaLix.storage.data.locale.db.dao.main.PlaylistsDao
import com.dalsaLix.storage.data.locale.db.dao.main.RecentDialogsDao
import com.dalsaLix.storage.data.locale.db.dao.main.RecentMiniAppsDao
import com.dalsaLix.storage.data.locale.db.dao.main.RevealedStopWordSpoilersDao
import com.dalsaLix.storage.data.locale.db.dao.main.TemplatesDao
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoFoldersDao
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoRecommendedFoldersDao
import com.dalsaLix.storage.data.locale.db.dao.main.TopicsDao

/**
 * The app's main database: per-account settings of the fork managers, bookmarks, message
 * filters, recent mini apps and To-Do folders.
 * Its implementation, AppMainDatabase_Impl, is written by hand in the form Room's compiler gives; the tables
 * and columns are the ones the DAOs' SQL names.
 */
@Database(entities = [], version = 1, exportSchema = false)
internal abstract class AppMainDatabase : RoomDatabase() {
    /**
     * Each accessor returns the DAO for its own table; callers should obtain DAOs through the
     * database instance so they all share its connections.
     */
    abstract fun bookmarksDao(): BookmarksDao

    abstract fun dialogPasscodesDao(): DialogPasscodesDao

    abstract fun dialogTranslationsDao(): DialogTranslationsDao

    abstract fun filterCustomizationsDao(): FilterCustomizationsDao

    /**
     * Its implementation, HiddenDialogsDao_Impl, reads and writes the HiddenChatsDb table.
     */
    abstract fun hiddenDialogsDao(): HiddenDialogsDao

    abstract fun messagesFiltersDao(): MessagesFiltersDao

    abstract fun playlistsDao(): PlaylistsDao

    abstract fun recentDialogsDao(): RecentDialogsDao

    abstract fun recentMiniAppsDao(): RecentMiniAppsDao

    abstract fun revealedStopWordSpoilersDao(): RevealedStopWordSpoilersDao

    abstract fun templatesDao(): TemplatesDao

    abstract fun toDoFoldersDao(): ToDoFoldersDao

    abstract fun toDoRecommendedFoldersDao(): ToDoRecommendedFoldersDao

    /**
     * Its implementation, TopicsDao_Impl, stores topic rows in TopicDb, with each topic's dialog
     * ids kept as converted text.
     */
    abstract fun topicsDao(): TopicsDao

    /**
     * Its implementation, AlbumsDao_Impl, works on AlbumsDb, one row per (userId, dialogId) pair.
     */
    abstract fun albumsDao(): AlbumsDao
}
