package com.dalsaLix.fork.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dalsaLix.fork.enums.DialogsFolder
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.ui.ads.findViewsOfType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.ui.ChatActivity
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The chat list's folders (main list / archive), its topic and sorting tabs and its bar of recent chats. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {

    private lateinit var activity: LaunchActivity
    private val root: View get() = activity.window.decorView

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("the chat list") { shown("Alice Moss") != null }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    private fun shown(text: String): TextView? =
        root.findViewsOfType(TextView::class.java).firstOrNull { it.text?.toString() == text && it.isShown }

    private fun tap(text: String) {
        val view = shown(text) ?: throw AssertionError("no \"$text\" on screen")
        generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    @Test
    fun anArchivedChatLeavesTheMainListAndShowsInTheArchive() {
        assertNotNull(shown("Daily News"))
        MessagesController.getInstance(UserConfig.selectedAccount).moveDialogToFolder(-200002L, DialogsFolder.ARCHIVE)
        waitFor("the chat to leave the main list") { shown("Daily News") == null }

        tap("Archive")
        waitFor("the archive") { shown("Daily News") != null }
        assertNull(shown("Alice Moss"))

        tap("Main list")
        assertNotNull(shown("Alice Moss"))
        assertNull(shown("Daily News"))
    }

    @Test
    fun aTopicTabShowsOnlyTheChatsOfItsTopic() {
        val topics = forkController(UserConfig.selectedAccount).topicsManager
        topics.setSettings(topics.settings.setTopic(topics.createNewTopic(mutableSetOf(100002L)).setName("Friends")))
        waitFor("the topic's tab") { shown("Friends") != null }
        assertNotNull(shown("Bob Stone"))

        tap("Friends")
        waitFor("the topic's chats") { shown("Bob Stone") == null }
        assertNotNull(shown("Alice Moss"))

        tap("All Chats")
        waitFor("all chats") { shown("Bob Stone") != null }
    }

    @Test
    fun aSortingTabShowsOnlyItsKindOfChats() {
        val sorting = forkController(UserConfig.selectedAccount).dialogsSortingManager
        sorting.setSettings(sorting.settings.setSettingsEnabled(false, true))
        waitFor("the sorting tabs") { shown("Groups") != null }
        assertNotNull(shown("Bob Stone"))

        tap("Groups")
        waitFor("the groups") { shown("Bob Stone") == null }
        assertNotNull(shown("Book Club"))

        sorting.setSettings(sorting.settings.setSettingsEnabled(false, false))
        waitFor("all chats") { shown("Bob Stone") != null && shown("Groups") == null }
    }

    @Test
    fun anOpenedChatJoinsTheRecentChatsBarWhichOpensItAgain() {
        assertNull(shown("Alice"))
        tap("Alice Moss")
        assertTrue(LaunchActivity.getLastFragment() is ChatActivity)
        activity.onBackPressed()
        idle()

        waitFor("the recent chats bar") { shown("Alice") != null }
        tap("Alice")
        val chat = LaunchActivity.getLastFragment()
        assertTrue(chat is ChatActivity)
        assertEquals(100002L, (chat as ChatActivity).dialogId)
    }
}
