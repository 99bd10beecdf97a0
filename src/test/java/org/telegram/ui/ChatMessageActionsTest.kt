package org.telegram.ui

import android.os.Looper
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.ui.bookmarks.BookmarksIntroBottomSheet
import com.dalsaLix.utils.helper.BookmarksHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.Bulletin
import server.BackendServer

/** A message's long-press actions in the chat with Alice, opened from the chat list: bookmarks, to-do tasks, voice to text. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatMessageActionsTest {

    private val first = "Hi Dana! Are you coming on Saturday?"
    private val mine = "Yes, I will bring the map"

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    /** The helper keeps the bookmarks chat's id beyond one test: the chat goes, so that each test starts with none. */
    @After
    fun deleteBookmarksChat() {
        if (BookmarksHelper.chatId != -1L) {
            NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.dialogDeleted, -BookmarksHelper.chatId)
        }
    }

    private fun openChat(dialogId: Long = 100002L): ChatActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return openChatFromList(dialogId)
    }

    private fun ChatActivity.cell(id: Int): ChatMessageCell? = fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == id }

    private fun ChatActivity.longPress(id: Int, row: String) {
        cell(id)!!.performLongClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText(row)
    }

    private fun bookmarksChatTexts(): List<String> {
        val req = TLRPC.TL_messages_getHistory().apply { peer = MessagesController.getInstance(0).getInputPeer(-BookmarksHelper.chatId); limit = 20 }
        return (MessengerServer.getInstance().handle(0, req) as TLRPC.messages_Messages).messages.map { it.message.orEmpty() }
    }

    @Test
    fun savedMessagesAreHeldInTheBookmarksChatUntilRemoved() {
        val chat = openChat()
        // a slip: the bookmarks chat's intro is closed without making it, so nothing is saved
        chat.longPress(1, "Bookmarks")
        (LaunchActivity.getLastFragment().visibleDialog as BookmarksIntroBottomSheet).dismiss()
        idle()
        assertEquals(-1L, BookmarksHelper.chatId)

        chat.longPress(1, "Bookmarks")
        val sheet = LaunchActivity.getLastFragment().visibleDialog as BookmarksIntroBottomSheet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        sheet.window!!.decorView.find(BigActionButton::class.java) { true }!!.performClick()
        waitFor("the first copy") { BookmarksHelper.chatId != -1L && first in bookmarksChatTexts() }
        chat.longPress(2, "Bookmarks")
        waitFor("both saved") { chat.hasBookmarks && BookmarksHelper.getRuntimeCacheBookmarkedMessageIds(100002L).size == 2 }
        assertEquals(listOf(first, mine), bookmarksChatTexts().filter { it == first || it == mine }.reversed())

        chat.longPress(1, "Remove from bookmarks")
        waitFor("the first copy gone") { first !in bookmarksChatTexts() && BookmarksHelper.getRuntimeCacheBookmarkedMessageIds(100002L).size == 1 }
        val kept = BookmarksHelper.loadBookmarksForMessages(BookmarksHelper.getRuntimeCacheBookmarkedMessageIds(100002L).toList()).blockingGet()
        assertEquals(listOf(2), kept.values.map { it.originalMessageId })

        // the bookmarks chat's copy shows where it was saved from: the chat with Alice, written by Dana
        (LaunchActivity.getLastFragment().parentActivity as LaunchActivity).openBookmarksFragment()
        val bookmarksChat = LaunchActivity.getLastFragment() as ChatActivity
        waitFor("the copy's source") { bookmarksChat.fragmentView?.texts().orEmpty().contains("Saved from Alice Moss, Dana Reed") }
    }

    /** A bookmarks chat that its intro did not make (made elsewhere) shows the intro once its screen has opened, that once only. */
    @Test
    fun theBookmarksChatShowsItsIntroOnItsFirstOpening() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        BookmarksHelper.createBookmarksChat(false).subscribe({}, {})
        waitFor("the bookmarks chat") { BookmarksHelper.chatId != -1L }
        activity.openBookmarksFragment()
        idle()
        (LaunchActivity.getLastFragment().visibleDialog as BookmarksIntroBottomSheet).dismiss()
        LaunchActivity.instance.onBackPressed()
        activity.openBookmarksFragment()
        idle()
        assertTrue(LaunchActivity.getLastFragment() is ChatActivity && LaunchActivity.getLastFragment().visibleDialog == null)
    }

    private fun task(query: String): ToDoTask? =
        (KoinJavaComponent.get<ToDoInteractor>(ToDoInteractor::class.java).searchTasks(query, 1, 10).blockingFirst() as? Result.Success)?.data?.tasks?.singleOrNull()

    /** Makes a task of the message, then opens it from the bulletin and taps the editor's row. */
    private fun ChatActivity.taskAction(id: Int, row: String) {
        longPress(id, "New task")
        waitFor("the task's bulletin") { Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().contains("View task") }
        Bulletin.getVisibleBulletin().layout.tapText("View task")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText(row)
    }

    @Test
    fun aTaskFromAMessageOpensFromItsBulletinAndIsDoneOrDeleted() {
        val chat = openChat()
        chat.taskAction(1, "Mark as done")
        waitFor("the first task done") { task("Saturday")?.status == ToDoTaskStatus.DONE }
        waitFor("the done message") { Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().contains("Marked as done") }

        // a slip: the delete is undone, and the task stays
        chat.taskAction(2, "Delete")
        Bulletin.getVisibleBulletin().layout.tapText("Undo")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(ToDoTaskStatus.IN_PROGRESS, task("map")?.status)

        chat.taskAction(2, "Delete")
        // the task made last goes once the bulletin does; the one kept by the undo stays
        waitFor("the second task deleted") {
            (KoinJavaComponent.get<ToDoInteractor>(ToDoInteractor::class.java).searchTasks("map", 1, 10).blockingFirst() as? Result.Success)?.data?.tasks?.size == 1
        }
    }

    @Test
    fun voiceMessagesAreTranscribedByTheBackendFromTheirAudio() {
        val chat = openChat(100003L)
        // a slip: a text message has no voice to text row
        chat.cell(9)!!.performLongClick()
        idle()
        val rows = ShadowDialog.getLatestDialog().also { it.dismiss() }.window!!.decorView.texts()
        assertFalse("Voice to text" in rows)

        chat.longPress(16, "Voice to text")
        waitFor("the first text") { chat.cell(16)!!.texts().any { it.endsWith("voice message, 1 s") } }
        chat.longPress(17, "Voice to text")
        waitFor("the second text") { chat.cell(17)!!.texts().any { it.endsWith("voice message, 2 s") } }
    }
}
