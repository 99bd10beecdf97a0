package org.telegram.ui

import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import com.dalsaLix.fork.ui.fragment.AllDialogsTabSettingsFragment
import com.dalsaLix.fork.ui.fragment.GroupMemberActionsSettingsFragment
import com.dalsaLix.fork.ui.fragment.ReactionsSettingsFragment
import com.dalsaLix.fork.ui.fragment.StoriesSettingsFragment
import com.dalsaLix.fork.ui.fragment.TelegramPremiumSettingsFragment
import com.dalsaLix.utils.helper.ForkPremiumHelper
import android.view.ViewGroup
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.RecyclerView
import org.telegram.messenger.UserConfig
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.Cells.NotificationsCheckCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.telegram.tgnet.server.MessengerServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Cells.TextCheckCell
import server.BackendServer

/** More settings pages: each page's choice shows where the app uses it, after the tap that changes it and after the app starts anew. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesReadTest {

    private val app = AppRestarts()
    private val fork get() = forkController(0)

    /** Each test begins with the servers' data and the pages' defaults (the account's managers outlive a test's app; the topics test sets its own). */
    @Before
    fun defaults() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
        listOf(fork.dialogsSortingManager, fork.allDialogsTabManager, fork.reactionsManager, fork.groupMemberActionsManager,
            fork.telegramPremiumManager, fork.storiesManager).forEach { it.resetSettings() }
    }

    /** Starts the app; anew, its managers read back what they kept. */
    private fun start(vararg managers: BaseAccountSettingsManager<*, *>) = app.start(*managers)

    /** Opens the settings page over the main tabs, taps its first switch and leaves it. */
    private fun MainTabsActivity.tapFirstSwitch(page: BaseFragment) {
        presentFragment(page)
        idle()
        var row: View? = LaunchActivity.getLastFragment().fragmentView.find(TextCheckCell::class.java) { true }
        while (!row!!.hasOnClickListeners()) row = row.parent as View
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row.performClick()
        idle()
        back()
    }

    /** The chat's row in the chat list, scrolled to. */
    private fun MainTabsActivity.dialogCell(id: Long): DialogCell {
        val list = dialogsActivity.fragmentView
        fun rows() = list.find(RecyclerView::class.java) { it.find(DialogCell::class.java) { true } != null }
        // down the list of chats, and from its top again once at its end
        waitFor("the chat's row") { list.find(DialogCell::class.java) { it.dialogId == id } != null || false.also { rows()?.run { if (canScrollVertically(1)) scrollBy(0, 200) else scrollToPosition(0) } } }
        return list.find(DialogCell::class.java) { it.dialogId == id }!!
    }

    private fun ChatActivity.cell(id: Int) = fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == id }!!

    private fun ChatActivity.menuRows(id: Int): List<String> {
        cell(id).performLongClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        return dialog.window!!.decorView.texts().also { dialog.dismiss() }
    }

    /** All chats tab: its icon in place of its title, and no tab once the page turns it off (the chat list's sorting tabs on). */
    @Test
    fun allChatsTabFollowsItsPage() {
        fork.dialogsSortingManager.editSettings { setSettingsEnabled(false, true) }
        fork.topicsManager.editSettings { setBarEnabled(false) }
        var main = start()
        fun allChats() = main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == "All Chats" && it.isShown }
        fun icons() = (allChats()!!.text as? Spanned)?.getSpans(0, 9, ImageSpan::class.java)?.size ?: 0
        assertEquals(0, icons())
        main.presentFragment(AllDialogsTabSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Icon instead of text")
        back()
        assertEquals(1, icons())
        main = start(fork.allDialogsTabManager)
        assertEquals(1, icons())

        main.tapFirstSwitch(AllDialogsTabSettingsFragment())
        assertNull(allChats())
        main = start(fork.allDialogsTabManager)
        assertNull(allChats())
    }

    /** Reactions: a double tap puts the quick reaction on a message and the message menu offers it, until the page turns reactions off. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun reactionsFollowTheirPage() {
        val like = "\uD83D\uDC4D"
        var main = start()
        var chat = openChatFromList(100002L)
        chat.cell(1).performClick()
        chat.cell(1).performClick()
        waitFor("the reaction") { "$like 1" in chat.cell(1).texts() }
        assertTrue(like in chat.menuRows(1))
        back()

        main.tapFirstSwitch(ReactionsSettingsFragment())
        main = start(fork.reactionsManager)
        chat = openChatFromList(100002L)
        assertFalse(like in chat.menuRows(1))
    }

    /** Options on avatar tap: a group member's avatar offers the page's actions on a long press, and on a tap once the page says so. */
    @Test
    fun memberOptionsFollowTheirPage() {
        var main = start()
        var chat = openChatFromList(-200003L)
        fun avatar() = chat.cell(5).find(TextView::class.java) { it.contentDescription == "Avatar" }!!
        avatar().performLongClick()
        idle()
        assertEquals(listOf("Copy ID", "Copy username"), ShadowDialog.getLatestDialog().window!!.decorView.texts().filter { it.startsWith("Copy") })
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Mention")
        assertEquals("@carol_k ", chat.chatActivityEnterView.fieldText.toString())
        avatar().performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() is ProfileActivity)
        back()
        back()

        main.presentFragment(GroupMemberActionsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("User options on avatar tap")
        back()
        main = start(fork.groupMemberActionsManager)
        chat = openChatFromList(-200003L)
        avatar().performClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Open profile")
        assertTrue(LaunchActivity.getLastFragment() is ProfileActivity)
    }

    /** Telegram premium: a premium user's badge beside their name in the chat list, until the page hides it. */
    @Test
    fun premiumBadgeFollowsItsPage() {
        var main = start()
        fun badge() = main.dialogCell(100002L).find(TextView::class.java) { it.text.toString() == "Alice Moss" }!!.compoundDrawables[2]
        assertTrue(badge() != null)
        main.presentFragment(TelegramPremiumSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Profile badge")
        back()
        assertNull(badge())
        main = start(fork.telegramPremiumManager)
        assertNull(badge())
    }

    /** Stories (a paid page): the chat list's stories row and the ringed avatar that opens a peer's stories, until the page turns stories off. */
    @Test
    fun storiesFollowTheirPage() {
        BackendServer.start()
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        var main = start()
        waitFor("the paid account") { ForkPremiumHelper.isPremium() }
        fun ring() = main.dialogCell(100002L).find(TextView::class.java) { it.contentDescription == "Stories" }
        fun row() = main.dialogsActivity.fragmentView.find(HorizontalScrollView::class.java) { it.isShown && "Bob Stone" in it.texts() }
        assertTrue(row() != null)
        ring()!!.performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() is StoryViewer)
        back()

        main.presentFragment(StoriesSettingsFragment())
        idle()
        // the switch is the count of options shown beside the title
        LaunchActivity.getLastFragment().fragmentView.find(TextView::class.java) { it.text.startsWith("3/3") }!!.performClick()
        idle()
        back()
        assertNull(row())
        assertNull(ring())
        main = start(fork.storiesManager)
        assertNull(row())
        assertNull(ring())
    }

    /** Stories on the profile (a paid page): a peer's profile rings its avatar, which opens its stories, until the page's "Profile photo" is unticked. */
    @Test
    fun profileStoriesFollowTheirPage() {
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        var main = start()
        waitFor("the paid account") { ForkPremiumHelper.isPremium() }
        // the paid account's settings are synced: the page's change reaches the backend before the next start fetches them
        fun hash() = getScopedPreferenceHelper(UserConfig.getInstance(0).clientUserId).lastSyncHash
        waitFor("the first backup") { hash() !in listOf("", "0") }
        val first = hash()
        // Alice's profile, from her chat's header; the list again after
        fun ring(): TextView? {
            openChatFromList(100002L).actionBar.performClick()
            idle()
            return LaunchActivity.getLastFragment().fragmentView.find(TextView::class.java) { it.contentDescription == "Stories" }.also { if (it == null) { back(); back() } }
        }
        ring()!!.performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() is StoryViewer)
        repeat(3) { back() }

        main.presentFragment(StoriesSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Enable")
        LaunchActivity.getLastFragment().fragmentView.tapText("Profile photo")
        back()
        assertNull(ring())
        waitFor("the change on the backend") { hash() != first }
        main = start(fork.storiesManager)
        waitFor("the paid account") { ForkPremiumHelper.isPremium() }
        assertNull(ring())
    }

    /** Topics (no page of their own): the tab of the chats that no topic holds after the topics by the manager's default, before them where the settings say so. */
    @Test
    fun noTopicTabFollowsTheTopicsSettings() {
        val topics = fork.topicsManager
        topics.editSettings { copy(topics = emptyMap()) }
        topics.editSettings { setTopic(topics.createNewTopic(mutableSetOf(100002L)).setName("Friends")).setBarEnabled(true).setShouldShowNoTopicAtFirst(false) }
        var main = start()
        fun tabs(): List<String> {
            waitFor("the topics bar") { main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == "Friends" && it.isShown } != null }
            var bar: View = main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == "Friends" }!!
            while (bar !is HorizontalScrollView) bar = bar.parent as View
            return bar.texts()
        }
        assertEquals(listOf("All Chats", "Friends", "No topic"), tabs())
        topics.editSettings { setShouldShowNoTopicAtFirst(true) }
        assertEquals(listOf("All Chats", "No topic", "Friends"), tabs())
        main = start(topics)
        assertEquals(listOf("All Chats", "No topic", "Friends"), tabs())
        // The no topic tab lists the chats that no topic holds: Bob's, not Alice's.
        main.dialogsActivity.fragmentView.tapText("No topic")
        val listed = mutableSetOf<Long>()
        repeat(40) {
            main.dialogsActivity.fragmentView.find(RecyclerView::class.java) { true }!!.scrollBy(0, 50)
            idle()
            main.dialogsActivity.fragmentView.find(DialogCell::class.java) { listed.add(it.dialogId) && false }
        }
        assertTrue(100003L in listed)
        assertFalse(100002L in listed)
    }

    /** Topics (no page of their own): the topics bar over the chat list by the manager's default, under it where the settings say so. */
    @Test
    fun topicsBarFollowsItsSettings() {
        val topics = fork.topicsManager
        topics.editSettings { setTopic(topics.createNewTopic(mutableSetOf(100002L)).setName("Friends")).setBarEnabled(true).setBarAtBottom(false) }
        var main = start()
        fun barBelowList(): Boolean {
            var bar: View = main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == "Friends" }!!
            while (bar !is HorizontalScrollView) bar = bar.parent as View
            val content = bar.parent as ViewGroup
            return content.indexOfChild(bar) > content.indexOfChild(content.find(RecyclerView::class.java) { it.parent == content })
        }
        waitFor("the topics bar") { main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == "Friends" && it.isShown } != null }
        assertFalse(barBelowList())
        topics.editSettings { setBarAtBottom(true) }
        main = start(topics)
        waitFor("the topics bar") { main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == "Friends" && it.isShown } != null }
        assertTrue(barBelowList())
    }

    /** A page's change is kept when a sub-page opens over it (the page saves it then): Chat screen's switch, then Effects. */
    @Test
    fun aSwitchTurnedOnStaysOnWhenASubPageOpensOverItsPage() {
        fork.unreadDialogsNavigationManager.resetSettings()
        start().fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Chat screen")
        val page = LaunchActivity.getLastFragment().fragmentView
        val list = page.find(RecyclerView::class.java) { true }!!
        fun row() = page.find(NotificationsCheckCell::class.java) { "Swipe to next unread chat" in it.texts() }!!
        // a tap on the row's switch (the rest of the row opens the switch's own page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val x = row().right - 1f
        val y = row().top + row().height / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        assertTrue(row().isChecked)
        waitFor("the Effects row") { "Effects" in page.texts() || false.also { list.scrollBy(0, 300) } }
        page.tapText("Effects")
        back()
        assertTrue(fork.unreadDialogsNavigationManager.settings.isSettingsEnabled)
        list.scrollToPosition(0)
        idle()
        assertTrue(row().isChecked)
    }
}
