package com.dalsaLix.fork.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.manager.ads.helper.AdsArchiveHelper
import com.dalsaLix.manager.ads.helper.AdsChatsListHelper
import com.dalsaLix.manager.ads.helper.AdsSearchHelper
import com.dalsaLix.ui.ads.findViewsOfType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.LaunchActivity
import org.telegram.ui.idle
import org.telegram.ui.tapChat
import org.telegram.ui.tapText
import org.telegram.ui.waitFor

/** A chat's long-press options in the chat list, the app's pinned chats at its head, and the list's ads calls. */
// A phone's height: the list's header (folders, stories, tabs, banners) leaves Robolectric's default 470dp only a few rows.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ChatListOptionsTest {

    private lateinit var root: View

    @Before
    fun start() {
        root = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        waitFor("the chat list") { shown("Alice Moss") != null }
    }

    /** The text in the chat list's rows (the stories row above the list shows the same names). */
    private fun shown(text: String): TextView? =
        root.findViewsOfType(DialogCell::class.java).flatMap { it.findViewsOfType(TextView::class.java) }.firstOrNull { it.text?.toString() == text && it.isShown }

    /** The chats in the list, top to bottom. */
    private fun names(): List<Long> =
        root.findViewsOfType(RecyclerView::class.java).first { it.isShown }.findViewsOfType(DialogCell::class.java).map { it.dialogId }

    private fun choose(chat: String, option: String) {
        generateSequence<View>(shown(chat)) { it.parent as? View }.first { it is DialogCell }.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText(option)
    }

    @Test
    fun aLongPressArchivesUnarchivesPinsAndHidesAChat() {
        choose("Bob Stone", "Archive")
        waitFor("the chat to leave the main list") { shown("Bob Stone") == null }
        root.tapText("Archive")
        waitFor("the archive") { shown("Bob Stone") != null }
        choose("Bob Stone", "Unarchive")
        root.tapText("Main list")
        waitFor("the chat back in the main list") { shown("Bob Stone") != null }

        // Under the app's pinned chat, by date: the helper bot, Bob, then Alice.
        choose("Alice Moss", "Pin")
        waitFor("the chat at the head of the list") { names()[1] == 100002L }
        choose("Alice Moss", "Unpin")
        waitFor("the chat back in its place") { names()[2] == 100002L }

        choose("Bob Stone", "Hide")
        waitFor("the chat hidden") { shown("Bob Stone") == null }
    }

    @Test
    fun theBackendsPinnedChatHeadsTheListUnderItsOwnTitleUntilUnpinned() {
        waitFor("the pinned chat") { shown("Helper Bot: mini apps") != null }
        assertEquals(100005L, names().first())
        assertTrue(shown("Games and tools in one chat") != null)
        assertNull(shown("Helper Bot"))

        choose("Helper Bot: mini apps", "Unpin")
        waitFor("the chat under its own name") { shown("Helper Bot") != null }
        assertNull(shown("Helper Bot: mini apps"))
        assertNull(shown("Games and tools in one chat"))
    }

    @Test
    fun theListsSearchAndArchiveOpenAndCloseTheirAdsPlacements() {
        val search = root.findViewsOfType(ActionBarMenuItem::class.java).first { it.isSearchField && it.isShown }
        search.performClick()
        idle()
        assertTrue(AdsSearchHelper.isPlacementOpened())
        search.searchField.setText("bob")
        waitFor("the search's chats") { shown("Bob Stone") != null && shown("Alice Moss") == null }
        search.toggleSearch(false)
        idle()
        assertFalse(AdsSearchHelper.isPlacementOpened())
        assertTrue(shown("Alice Moss") != null)

        root.tapText("Archive")
        assertTrue(AdsArchiveHelper.isPlacementOpened())
        root.tapText("Main list")
        assertFalse(AdsArchiveHelper.isPlacementOpened())

        // A chat opened from the list holds the list's ad until the list is back and settled.
        root.tapChat("Alice Moss")
        assertFalse(AdsChatsListHelper.isAdSwapAllowed())
        LaunchActivity.instance!!.onBackPressed()
        waitFor("the ad's hold released") { AdsChatsListHelper.isAdSwapAllowed() }
    }
}
