package org.telegram.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.integrator.DialogsActivityIntegrator
import com.dalsaLix.fork.ui.fragment.MainToolbarSettingsFragment
import com.dalsaLix.fork.ui.fragment.SettingsTabItemsSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Cells.DialogCell

/** Music and albums: a track added to its chat's playlist and a channel added to the albums, then shown by the Settings tab's rows once the Base toolbar page turns them on. */
@RunWith(RobolectricTestRunner::class)
class MusicAndAlbumsTest {

    private fun screen(): View = LaunchActivity.getLastFragment()!!.fragmentView

    private fun back() {
        LaunchActivity.instance!!.onBackPressed()
        idle()
    }

    /** Taps the row showing the text, scrolling the screen's lists down to it. */
    private fun tap(text: String) {
        fun find() = screen().find(TextView::class.java) { it.text?.toString() == text && it.isShown }
        while (find() == null) {
            val list = screen().find(RecyclerView::class.java) { it.isShown && it.canScrollVertically(1) } ?: break
            list.scrollBy(0, list.height / 2)
            idle()
        }
        screen().tapText(text)
    }

    /** The chat list's options of the chat, its rows' titles. */
    private fun chatOptions(dialogId: Long): List<String> {
        var cell: DialogCell? = null
        waitFor("the chat in the list") {
            cell = screen().find(DialogCell::class.java) { it.dialogId == dialogId && it.isShown }
            cell != null || false.also { screen().find(RecyclerView::class.java) { it.isShown }!!.scrollBy(0, 200) }
        }
        cell!!.performLongClick()
        idle()
        return ShadowDialog.getLatestDialog().window!!.decorView.texts()
    }

    @Test
    fun aTrackJoinsThePlaylistAndAChannelTheAlbumsThatTheSettingsRowsOpen() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // A private chat is no album; the channel is added by its long press.
        assertFalse("Add to albums" in chatOptions(100002L))
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue("Add to albums" in chatOptions(-200002L))
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Add to albums")

        // The channel's track, by its long press.
        screen().find(DialogCell::class.java) { it.dialogId == -200002L }!!.performClick()
        idle()
        val chat = LaunchActivity.getLastFragment() as ChatActivity
        var track: ChatMessageCell? = null
        waitFor("the track") { track = chat.fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == 4 }; track != null }
        track!!.performLongClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Add to playlist")
        track!!.performLongClick()
        idle()
        assertTrue("Remove from playlist" in ShadowDialog.getLatestDialog().window!!.decorView.texts())
        ShadowDialog.getLatestDialog().dismiss()
        back()

        // The rows are off until the Base toolbar's features page turns them on.
        tap("Settings")
        assertTrue(screen().find(TextView::class.java) { it.text.toString() == "Music" && it.isShown } == null)
        tap(MainToolbarSettingsFragment().getActionBarTitle()!!)
        tap(SettingsTabItemsSettingsFragment(true).getActionBarTitle()!!)
        tap("Music")
        tap("Music albums")
        back()
        back()

        tap("Music")
        assertTrue(LaunchActivity.getLastFragment() is MusicActivity)
        assertTrue(screen().texts().toString(), "Daily News (1)" in screen().texts())
        back()
        tap("Music albums")
        val albums = LaunchActivity.getLastFragment()
        assertTrue(albums is DialogsActivityIntegrator)
        waitFor("the albums") { albums.fragmentView.find(DialogCell::class.java) { true } != null }
        val shown = mutableListOf<Long>()
        albums.fragmentView.find(DialogCell::class.java) { shown.add(it.dialogId); false }
        assertEquals(listOf(-200002L), shown)
    }
}
