package com.dalsaLix.storage.data.locale.db.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiMultipleMessagesSummariesDao
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiSingleMessageSummariesDao
import com.dalsaLix.storage.data.locale.db.dao.minor.cloud.CloudAlbumsDao
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarkIconsDao
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarksDao

/**
 * The second database: AI summaries, profile marks and cloud albums.
 * Its implementation, AppMinorDatabase_Impl, is written by hand in the form Room's compiler gives; the tables
 * and columns are the ones the DAOs' SQL names.
 */
@Database(entities = [], version = 1, exportSchema = false)
abstract class AppMinorDatabase : RoomDatabase() {
    abstract fun aiMultipleMessagesSummariesDao(): AiMultipleMessagesSummariesDao

    abstract fun aiSingleMessageSummariesDao(): AiSingleMessageSummariesDao

    abstract fun profileMarksDao(): ProfileMarksDao

    abstract fun profileMarkIconsDao(): ProfileMarkIconsDao

    abstract fun cloudAlbumsDao(): CloudAlbumsDao
}
