/*
 * Robolectric tests that run the real LaunchActivity against a BackendServer and check the chat
 * list's archive folder, its topic and sorting tabs, and its recent chats bar. Before each test,
 * start() boots the server, resets it and waits for the list to load. Each test then changes
 * state, either through a manager or by tapping, and polls with waitFor until the screen shows the
 * result. Every poll idles the main looper and lays the window out at a fixed size, so that the
 * visibility checks in shown() and chat() reflect the latest state. chat() searches only inside
 * DialogCell rows, and tap() clicks the nearest clickable ancestor of a text.
 */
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
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.ChatActivity
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The chat list's folders (main list / archive), its topic and sorting tabs and its bar of recent chats. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {

    /**
     * Set in start(); root reads this activity's decor view on every access.
     */
    private lateinit var activity: LaunchActivity
    private val root: View get() = activity.window.decorView

    @Before
    fun start() {
        BackendServer.start()
        // Reset runs before the activity is built, so the first list the app loads comes from the
        // reset server state.
        BackendServer.reset()
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Alice Moss's row being shown is the sign that the list has loaded, and every test starts
        // from that point.
        waitFor("the chat list") { chat("Alice Moss") != null }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Measures and lays out the whole window at exactly 1080×1920 px, so new rows have a size
        // and position before the lookups test isShown.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Each round idles and then checks. It fails after 20 s and sleeps 20 ms between rounds,
        // so answers arriving on other threads can land.
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (done()) return
            // The check comes before this assertion, so a condition that first holds on the last
            // round still passes.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    private fun shown(text: String): TextView? =
        root.findViewsOfType(TextView::class.java).firstOrNull { it.text?.toString() == text && it.isShown }

    /** The chat's row in the list (the stories row above the list shows the same names). */
    private fun chat(name: String): TextView? =
        root.findViewsOfType(DialogCell::class.java).flatMap { it.findViewsOfType(TextView::class.java) }.firstOrNull { it.text?.toString() == name && it.isShown }

    /**
     * The default is evaluated at the call. Callers pass the view themselves when the same text
     * also appears elsewhere, such as a name in the stories row.
     */
    private fun tap(text: String, view: TextView? = shown(text)) {
        view ?: throw AssertionError("no \"$text\" on screen")
        // Walks up the parents from the text to the first view that has a click listener. first()
        // throws if no ancestor has one.
        generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    @Test
    fun anArchivedChatLeavesTheMainListAndShowsInTheArchive() {
        assertNotNull(chat("Daily News"))
        // Archives the dialog by calling MessagesController directly rather than through the UI.
        // The test expects this id to be Daily News's chat.
        MessagesController.getInstance(UserConfig.selectedAccount).moveDialogToFolder(-200002L, DialogsFolder.ARCHIVE)
        waitFor("the chat to leave the main list") { chat("Daily News") == null }

        tap("Archive")
        waitFor("the archive") { chat("Daily News") != null }
        // While the archive is shown, the main list's chats are hidden.
        assertNull(chat("Alice Moss"))

        tap("Main list")
        assertNotNull(chat("Alice Moss"))
        assertNull(chat("Daily News"))
    }

    @Test
    fun aTopicTabShowsOnlyTheChatsOfItsTopic() {
        val topics = forkController(UserConfig.selectedAccount).topicsManager
        // Creates a topic holding dialog 100002, which is Alice Moss's chat as the last test
        // shows, names it Friends and stores it. On its tab, Bob Stone's row disappears while
        // Alice's row stays.
        topics.setSettings(topics.settings.setTopic(topics.createNewTopic(mutableSetOf(100002L)).setName("Friends")))
        waitFor("the topic's tab") { shown("Friends") != null }
        assertNotNull(chat("Bob Stone"))

        tap("Friends")
        waitFor("the topic's chats") { chat("Bob Stone") == null }
        assertNotNull(chat("Alice Moss"))

        tap("All Chats")
        waitFor("all chats") { chat("Bob Stone") != null }
    }

    @Test
    fun aSortingTabShowsOnlyItsKindOfChats() {
        val sorting = forkController(UserConfig.selectedAccount).dialogsSortingManager
        // With the second flag true, the sorting tabs appear, as the wait for "Groups" shows.
        // Setting it back to false below removes the tabs.
        sorting.setSettings(sorting.settings.setSettingsEnabled(false, true))
        waitFor("the sorting tabs") { shown("Groups") != null }
        assertNotNull(chat("Bob Stone"))

        tap("Groups")
        waitFor("the groups") { chat("Bob Stone") == null }
        assertNotNull(chat("Book Club"))

        sorting.setSettings(sorting.settings.setSettingsEnabled(false, false))
        waitFor("all chats") { chat("Bob Stone") != null && shown("Groups") == null }
    }

    @Test
    fun anOpenedChatJoinsTheRecentChatsBarWhichOpensItAgain() {
        // Before any chat has been opened, the bar shows no "Alice" label.
        assertNull(shown("Alice"))
        // The row is passed explicitly because the stories row shows the same name.
        tap("Alice Moss", chat("Alice Moss"))
        assertTrue(LaunchActivity.getLastFragment() is ChatActivity)
        activity.onBackPressed()
        idle()

        // The bar labels the chat with the first name only.
        waitFor("the recent chats bar") { shown("Alice") != null }
        tap("Alice")
        val chat = LaunchActivity.getLastFragment()
        assertTrue(chat is ChatActivity)
        assertEquals(100002L, (chat as ChatActivity).dialogId)
    }
}
