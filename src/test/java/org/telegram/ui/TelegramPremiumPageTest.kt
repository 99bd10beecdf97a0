package org.telegram.ui

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.ui.fragment.TelegramPremiumSettingsFragment
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.Components.EmojiStatusView
import server.BackendServer

/** The Telegram premium page's switches: a premium user's emoji status and what the page animates show while they are on, and are gone or still after the tap that turns them off and after a new start. */
@RunWith(RobolectricTestRunner::class)
class TelegramPremiumPageTest {

    private val app = AppRestarts()
    private val premium get() = forkController(0).telegramPremiumManager

    @Before
    fun defaults() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
        premium.resetSettings()
    }

    private fun MainTabsActivity.tapSwitch(title: String) {
        presentFragment(TelegramPremiumSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText(title)
        back()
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

    /** Animated profile pictures: Alice's video avatar plays in the chat list, and stays still once the page turns it off. */
    @Test
    fun videoAvatarPlaysWhileItsSwitchIsOn() {
        var main = app.start()
        // Robolectric's window reports itself hidden, which pauses a drawable's animation: shown, a started one runs
        fun playing() = main.aliceRow().find(TextView::class.java) { (it.background as? AnimationDrawable)?.run { setVisible(true, false); isRunning } == true }
        assertTrue(playing() != null)
        main.tapSwitch("Animated profile pictures")
        assertNull(playing())
        main = app.start(premium)
        assertNull(playing())
    }

    /** Premium stickers: the emoji panel's premium sticker plays its effect over the chat as it is sent and as it shows, until the page stops it. */
    @Test
    fun premiumStickerEffectPlaysWhileItsSwitchIsOn() {
        val main = app.start()
        var chat = openChatFromList(100002L)
        fun effect() = chat.fragmentView.find(ChatEffectView::class.java) { it.sticker && it.effect != null }
        chat.chatActivityEnterView.emojiButton!!.performClick()
        chat.chatActivityEnterView.emojiView!!.run {
            tapText("Stickers")
            tapText("\uD83C\uDF89 Party popper")
        }
        waitFor("the sticker's effect") { effect() != null }
        back()
        chat = openChatFromList(100002L)
        waitFor("the sticker's effect as it shows") { effect() != null }
        back()

        main.tapSwitch("Premium stickers")
        chat = openChatFromList(100002L)
        waitFor("the sticker") { chat.fragmentView.find(ChatMessageCell::class.java) { it.messageObject.isPremiumSticker } != null }
        assertNull(effect())
        back()
        app.start(premium)
        chat = openChatFromList(100002L)
        waitFor("the sticker") { chat.fragmentView.find(ChatMessageCell::class.java) { it.messageObject.isPremiumSticker } != null }
        assertNull(effect())
    }
}
