/*
 * Runs the storage module's Room DAOs on a Koin context that holds only databaseModule, started
 * before each test and stopped after it. Each test writes rows through one DAO or interactor and
 * reads them back to check keys, order and per-account separation. Bookmarks are replaced per chat
 * and message, hidden dialogs are kept once per user and dialog, recent mini apps come back newest
 * first, summaries are kept per account, and a to-do folder makes a full round trip. DAO calls run
 * on a separate Thread or on Schedulers.io().
 */
package com.dalsaLix.storage

import androidx.sqlite.db.SimpleSQLiteQuery
import org.robolectric.RuntimeEnvironment
import com.dalsaLix.storage.data.locale.db.dao.main.BookmarksDao
import com.dalsaLix.storage.data.locale.db.dao.main.HiddenDialogsDao
import com.dalsaLix.storage.data.locale.db.dao.main.RecentMiniAppsDao
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoFoldersDao
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiMultipleMessagesSummariesDao
import com.dalsaLix.storage.data.locale.db.database.databaseModule
import com.dalsaLix.storage.data.locale.db.model.ai.MessagesSummaryDbEntity
import com.dalsaLix.storage.data.locale.db.model.hidden_dialogs.HiddenDialogDbEntity
import com.dalsaLix.storage.data.locale.db.model.mini_apps.RecentMiniAppDbEntity
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoFolderDbEntity
import com.dalsaLix.storage.data.repository.bookmarks.BookmarksRepositoryImpl
import com.dalsaLix.storage.data.utils.rx.AppSchedulers
import com.dalsaLix.storage.domain.interactor.bookmarks.BookmarksInteractor
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The app's Room database as databaseModule builds it, used through the classes that read it. */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {

    @Before
    fun start() {
        stopKoin() // the app's start has started Koin; this test starts its own
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(databaseModule)
        }
    }

    /**
     * Koin is stopped after each test, so the next test's startKoin does not find a context
     * already running.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun bookmarksInteractorReadsBackWhatItStored() {
        // The interactor is built by hand on the DAO taken from this Koin context.
        val interactor = BookmarksInteractor(BookmarksRepositoryImpl(GlobalContext.get().get<BookmarksDao>()), AppSchedulers())
        val first = BookmarkMessage(chatId = 7, messageId = 1, originalMessageId = 11, originalPeerId = 70, originalSenderId = 700)
        val second = BookmarkMessage(chatId = 7, messageId = 2, originalMessageId = 12, originalPeerId = 71, originalSenderId = 701)
        val otherChat = BookmarkMessage(chatId = 8, messageId = 1, originalMessageId = 13, originalPeerId = 72, originalSenderId = 702)

        // Two bookmarks go to chat 7 and one to chat 8, and chat 8 reuses message id 1 to show
        // that the key includes the chat.
        interactor.addBookmarks(listOf(first, second, otherChat)).blockingAwait()
        // Saving a message again replaces its row: the key is the chat and the message.
        interactor.addBookmark(second.copy(originalSenderId = 799)).blockingAwait()

        // Chat 7 must hold only one row for message 2, the one with sender 799, listed after
        // message 1.
        assertEquals(listOf(first, second.copy(originalSenderId = 799)), interactor.getAllBookmarks(7).blockingGet())
        // Only second has originalPeerId 71, so the filter by peer returns just its replaced row.
        assertEquals(listOf(second.copy(originalSenderId = 799)), interactor.getBookmarksForPeer(7, 71).blockingGet())

        // Deleting message 1 of chat 7 must leave chat 8's message 1 in place, as the last
        // assertion checks.
        interactor.deleteBookmarks(7, listOf(1)).blockingAwait()
        assertEquals(listOf(second.copy(originalSenderId = 799)), interactor.getAllBookmarks(7).blockingGet())
        assertEquals(listOf(otherChat), interactor.getAllBookmarks(8).blockingGet())
    }

    @Test
    fun accountSettingsTableKeepsOneRowPerUserAndDialog() {
        val dao = GlobalContext.get().get<HiddenDialogsDao>()
        // The table name and the sub key come from the DAO, so the raw SQL below follows whatever
        // table it uses.
        val table = dao.getTableName()
        // The DAO calls run on a plain thread that is joined before the next step, so the writes
        // are done before the reads start.
        Thread {
            dao.insertOrReplace(listOf(HiddenDialogDbEntity(1, 10), HiddenDialogDbEntity(1, 11), HiddenDialogDbEntity(2, 10)))
            // Inserting (1, 10) again replaces its row, so user 1 still has one row for dialog 10.
            dao.insertOrReplace(listOf(HiddenDialogDbEntity(1, 10)))
            // The query deletes only user 1's dialog 11, with 1 and 11 bound to the two
            // placeholders.
            dao.deleteUserDataByPrimaryKeys(SimpleSQLiteQuery("DELETE FROM $table WHERE userId = ? AND ${dao.getSubPrimaryKey()} IN (?)", arrayOf(1L, 11L)))
        }.apply { start(); join() }

        // The array carries the thread's results back, and join() makes them visible to the test
        // thread.
        val rows = arrayOfNulls<List<HiddenDialogDbEntity>>(2)
        Thread {
            rows[0] = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM $table WHERE userId = 1"))
            // Clearing user 2's rows must leave user 1's rows alone.
            dao.clearUserData(SimpleSQLiteQuery("DELETE FROM $table WHERE userId = 2"))
            rows[1] = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM $table WHERE userId = 2"))
        }.apply { start(); join() }

        // After these steps, user 1 keeps only dialog 10 and user 2 keeps nothing.
        assertEquals(listOf(HiddenDialogDbEntity(1, 10)), rows[0])
        assertEquals(emptyList<HiddenDialogDbEntity>(), rows[1])
    }

    @Test
    fun recentMiniAppsComeBackNewestFirst() {
        val dao = GlobalContext.get().get<RecentMiniAppsDao>()
        // The apps a, b and c were last used at 1, 3 and 2, so newest first gives b, c, a.
        val apps = listOf("a" to 1L, "b" to 3L, "c" to 2L).map { (bot, lastUsed) -> RecentMiniAppDbEntity(1, bot, lastUsed, bot, "", null) }
        dao.rxInsert(apps).subscribeOn(Schedulers.io()).blockingAwait()
        assertEquals(listOf("b", "c", "a"), dao.getAll(1).subscribeOn(Schedulers.io()).blockingGet().map { it.botUsername })
    }

    @Test
    fun eachAccountKeepsItsOwnSummaryOfTheSameDialog() {
        val dao = GlobalContext.get().get<AiMultipleMessagesSummariesDao>()
        // Users 1 and 2 each save a summary of dialog 5, and both summaries must survive, so the
        // key includes the user.
        for (user in 1L..2L) dao.rxInsert(MessagesSummaryDbEntity(user, 5, 10, 0, 3, "summary $user")).subscribeOn(Schedulers.io()).blockingAwait()
        assertEquals(listOf("summary 1", "summary 2"), (1L..2L).map { dao.getSummary(it, 5).subscribeOn(Schedulers.io()).blockingGet()?.text })
    }

    @Test
    fun aToDoFolderSavedThroughRxInsertIsStored() {
        val dao = GlobalContext.get().get<ToDoFoldersDao>()
        val folder = ToDoFolderDbEntity(1, "f1", "", "Work", "me", 0, null, emptyList())
        dao.rxInsert(folder).subscribeOn(Schedulers.io()).blockingAwait()
        // getFolders is a plain call, so it is wrapped in a Single to run on the io scheduler.
        assertEquals(listOf(folder), Single.fromCallable { dao.getFolders(1) }.subscribeOn(Schedulers.io()).blockingGet())
    }
}
