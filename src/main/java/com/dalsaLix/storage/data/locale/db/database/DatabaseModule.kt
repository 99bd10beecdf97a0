/*
 * Registers both Room databases and every DAO as Koin singletons. Koin builds each database on its
 * first injection, and each DAO definition resolves the database singleton and calls its getter
 * once.
 */
package com.dalsaLix.storage.data.locale.db.database

import androidx.room.Room
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/** The two Room databases and the DAOs the managers and repositories inject. */
val databaseModule: Module = module {
    // Room locates AppMainDatabase_Impl from the class passed here and names the file as given.
    // build() doesn't open the file, so creation or the identity check happens at the first query.
    single { Room.databaseBuilder(androidContext(), AppMainDatabase::class.java, "app_main_database").build() }
    single { Room.databaseBuilder(androidContext(), AppMinorDatabase::class.java, "app_minor_database").build() }

    single { get<AppMainDatabase>().bookmarksDao() }
    single { get<AppMainDatabase>().dialogPasscodesDao() }
    single { get<AppMainDatabase>().dialogTranslationsDao() }
    single { get<AppMainDatabase>().filterCustomizationsDao() }
    single { get<AppMainDatabase>().hiddenDialogsDao() }
    single { get<AppMainDatabase>().messagesFiltersDao() }
    single { get<AppMainDatabase>().playlistsDao() }
    single { get<AppMainDatabase>().recentDialogsDao() }
    single { get<AppMainDatabase>().recentMiniAppsDao() }
    single { get<AppMainDatabase>().revealedStopWordSpoilersDao() }
    single { get<AppMainDatabase>().templatesDao() }
    single { get<AppMainDatabase>().toDoFoldersDao() }
    single { get<AppMainDatabase>().toDoRecommendedFoldersDao() }
    single { get<AppMainDatabase>().topicsDao() }
    single { get<AppMainDatabase>().albumsDao() }

    // These five come from the second database file, so their writes never share a transaction
    // with main-database tables.
    single { get<AppMinorDatabase>().aiMultipleMessagesSummariesDao() }
    single { get<AppMinorDatabase>().aiSingleMessageSummariesDao() }
    single { get<AppMinorDatabase>().profileMarksDao() }
    single { get<AppMinorDatabase>().profileMarkIconsDao() }
    single { get<AppMinorDatabase>().cloudAlbumsDao() }
}
