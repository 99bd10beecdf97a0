package org.telegram.ui

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.ui.fragment.TelegramPremiumSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.Components.EmojiStatusView
import server.BackendServer

/** Telegram premium: a premium user's emoji status beside their name, in the chat list and on the profile, until the page hides it. */
@RunWith(RobolectricTestRunner::class)
class EmojiStatusShownTest {

    private val app = AppRestarts()
    private val premium get() = forkController(0).telegramPremiumManager

    @Before
    fun defaults() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
        premium.resetSettings()
    }

    /** Alice's row in the chat list, scrolled to. */
    private fun MainTabsActivity.aliceRow(): DialogCell {
        val list = dialogsActivity.fragmentView
        waitFor("Alice's row") { list.find(DialogCell::class.java) { it.dialogId == 100002L } != null || false.also { list.find(RecyclerView::class.java) { true }!!.scrollBy(0, 200) } }
        return list.find(DialogCell::class.java) { it.dialogId == 100002L }!!
    }

    private fun android.view.View.emojiStatus() = find(EmojiStatusView::class.java) { it.isShown }?.text?.toString()

    @Test
    fun emojiStatusFollowsItsPage() {
        val rocket = "\uD83D\uDE80"
        var main = app.start()
        waitFor("Alice's emoji status") { main.aliceRow().emojiStatus() == rocket }
        main.presentFragment(ProfileActivity(Bundle().apply { putLong("user_id", 100002L) }))
        idle()
        val profile = LaunchActivity.getLastFragment()
        assertEquals(rocket, profile.fragmentView.emojiStatus())

        main.presentFragment(TelegramPremiumSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Emoji status")
        back()
        assertEquals(null, profile.fragmentView.emojiStatus())
        back()
        assertEquals(null, main.aliceRow().emojiStatus())
        main = app.start(premium)
        assertFalse(premium.settings.isUserStatusVisible)
        assertEquals(null, main.aliceRow().emojiStatus())
    }
}
