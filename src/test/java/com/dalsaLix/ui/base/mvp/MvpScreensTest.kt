package com.dalsaLix.ui.base.mvp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dalsaLix.ui.bookmarks.BookmarksIntroBottomSheet
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.ui.messages_filter.filter_word.FilterWordFragment
import com.dalsaLix.utils.helper.BookmarksHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.CheckBox2
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** First-commit MVP screens opened in LaunchActivity, their presenters (from the app's Koin) rendering into them through Moxy. */
@RunWith(RobolectricTestRunner::class)
class MvpScreensTest {

    /** Lets the main looper run, and the clock pass the click throttle of the app's buttons. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Taps the view whose text begins with [text], or its nearest clickable parent. */
    private fun click(root: View, text: String) {
        var target: View? = views(root).first { (it as? TextView)?.text?.startsWith(text) == true }
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target!!.performClick()
        idle()
    }

    @Test
    fun filterWordScreenKeepsOnlyAWordOfThreeToThirtyCharacters() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        var applied: String? = null
        val screen = FilterWordFragment.newInstance("cat") { applied = it }
        activity.presentFragment(screen)
        idle()
        assertSame(screen, LaunchActivity.getLastFragment())
        val word = screen.fragmentView.findViewById<EditText>(R.id.edit_word)!!
        val error = screen.fragmentView.findViewById<TextView>(R.id.text_error)!!
        // the presenter renders the word it was opened with, and no error yet
        assertEquals("cat", word.text.toString())
        assertFalse(error.isShown)

        word.setText("ab")
        idle()
        assertTrue(error.isShown)
        word.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertNull(applied)
        assertSame(screen, LaunchActivity.getLastFragment())

        word.setText("x".repeat(31))
        idle()
        assertTrue(error.isShown)

        word.setText("  spam  ")
        idle()
        assertFalse(error.isShown)
        word.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        // the trimmed word goes back to the caller, and the screen closes
        assertEquals("spam", applied)
        assertNotSame(screen, LaunchActivity.getLastFragment())
    }

    @Test
    fun bookmarksIntroSheetCreatesTheArchivedBookmarksChatAndOpensIt() {
        BackendServer.start()
        BackendServer.reset()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Without a bookmarks chat, opening bookmarks shows the intro sheet in its creation form.
        activity.openBookmarksFragment()
        idle()
        val sheet = LaunchActivity.getLastFragment().visibleDialog as BookmarksIntroBottomSheet
        val root = sheet.window!!.decorView
        val archive = views(root).filterIsInstance<CheckBox2>().single()
        // nothing is archived, so the presenter leaves the archive option off; a tap turns it on
        assertFalse(archive.isChecked)
        click(root, "Keep the bookmarks chat in the archive")
        assertTrue(archive.isChecked)

        // the sheet's one big button, Create bookmarks
        views(root).filterIsInstance<BigActionButton>().single().performClick()
        val until = System.currentTimeMillis() + 20_000
        while (LaunchActivity.getLastFragment() !is ChatActivity) {
            assertTrue("timed out waiting for the bookmarks chat", System.currentTimeMillis() < until)
            idle()
            Thread.sleep(20)
        }
        assertFalse(sheet.isShowing)
        val chatId = BookmarksHelper.chatId
        assertEquals(-chatId, (LaunchActivity.getLastFragment() as ChatActivity).dialogId)
        assertEquals(1, MessagesController.getInstance(UserConfig.selectedAccount).getDialog(-chatId)?.folder_id)
    }
}
