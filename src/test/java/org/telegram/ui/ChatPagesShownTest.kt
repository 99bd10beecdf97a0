/*
 * Checks that choices made on settings pages, or set on managers directly, show in a chat right
 * after the change and again after the app is started anew through AppRestarts. The posts test
 * passes otherManager to its second start and the gestures test passes quickActionsManager; the
 * effects test passes none. Chats are opened by presenting ChatActivity with chat_id or user_id
 * arguments and waiting for the list to fill. channelTexts and effect go back after reading, so
 * the main screen is on top for the next step. Gestures are built from synthetic MotionEvents
 * dispatched to a message cell.
 */
package org.telegram.ui

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.ui.fragment.ChannelPostsSettingsFragment
import com.dalsaLix.fork.ui.fragment.ChatEffectsSettingsFragment
import com.dalsaLix.fork.enums.MessageGestureType
import com.dalsaLix.fork.enums.MessageQuickAction
import com.dalsaLix.model.common.ChatEffectType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import server.BackendServer

/** The Posts and Chat effects pages' choices show in a chat, after the tap that changes them and after the app starts anew; a message's gestures run the quick actions that QuickActionsManager keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatPagesShownTest {

    private val app = AppRestarts()

    /**
     * The managers are spread straight into AppRestarts.start.
     */
    private fun start(vararg managers: BaseAccountSettingsManager<*, *>) = app.start(*managers)

    /**
     * The new chat is taken as the last fragment after presenting, so nothing else may be pushed
     * in between.
     */
    private fun openChat(main: MainTabsActivity, args: Bundle): ChatActivity {
        main.presentFragment(ChatActivity(args))
        idle()
        val chat = LaunchActivity.getLastFragment() as ChatActivity
        // The chat counts as loaded once its list adapter has at least one item.
        waitFor("messages") { chat.chatListView.adapter!!.itemCount > 0 }
        return chat
    }

    /**
     * Reads every text of the chat with channel 200002, then goes back to the main screen.
     */
    private fun channelTexts(main: MainTabsActivity): List<String> =
        openChat(main, Bundle().apply { putLong("chat_id", 200002) }).fragmentView.texts().also { back() }

    @Test
    fun channelPostsShowTheInfoThatThePostsPageKeeps() {
        var main = start()
        // By default a post's info line starts with "980 views".
        assertTrue(channelTexts(main).any { it.startsWith("980 views") })
        main.presentFragment(ChannelPostsSettingsFragment())
        idle()
        // Tapping the description opens the choices. Tapping "Views" switches views off, which the
        // next check confirms.
        LaunchActivity.getLastFragment().fragmentView.tapText("Choose what is shown under channel posts.")
        LaunchActivity.getLastFragment().fragmentView.tapText("Views")
        back()
        assertFalse(channelTexts(main).any { "views" in it })
        // After the restart, views stay hidden and the post still shows a time; the regex matches
        // exactly two digits, a colon and two digits, such as "08:30".
        main = start(UserConfig.selectedAccount.forkController().otherManager)
        val texts = channelTexts(main)
        assertTrue(texts.toString(), texts.none { "views" in it } && texts.any { Regex("\\d\\d:\\d\\d").matches(it) })
    }

    @Test
    fun aChatDrawsTheEffectThatTheChatEffectsPageKeeps() {
        var main = start()
        fun effect(): ChatEffectType? {
            val chat = openChat(main, Bundle().apply { putLong("user_id", 100002) })
            // A chat with no effect set has no effectType, so the function returns null.
            return chat.fragmentView.find(ChatEffectView::class.java) { true }!!.effect?.effectType.also { back() }
        }
        assertNull(effect())
        main.presentFragment(ChatEffectsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Hearts")
        // the page warns that an effect costs performance first
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("OK")
        back()
        assertEquals(ChatEffectType.HEARTS, effect())
        // The restart passes no manager, and the chosen effect is still HEARTS.
        main = start()
        assertEquals(ChatEffectType.HEARTS, effect())
    }

    /** Touches on the cell: each one an action at a time after the start, at x across it. */
    private fun touch(cell: View, vararg events: Triple<Int, Long, Float>) {
        // All event times are offsets from one start time. down follows the latest ACTION_DOWN, so
        // each event carries the down time of its own gesture. For example, the second tap's down
        // and up both use start+120.
        val start = android.os.SystemClock.uptimeMillis()
        var down = start
        for ((action, at, x) in events) {
            if (action == MotionEvent.ACTION_DOWN) down = start + at
            // y is fixed at 20f and meta state at 0; only x varies.
            cell.dispatchTouchEvent(MotionEvent.obtain(down, start + at, action, x, 20f, 0))
        }
        // The looper runs once, after all events, so work posted by the gesture handling is done
        // before the asserts.
        idle()
    }

    /**
     * x goes 300, 250, 150, 50 over 30 ms: a 250 px move to the left.
     */
    private fun swipeLeft(cell: View) = touch(cell, Triple(MotionEvent.ACTION_DOWN, 0L, 300f), Triple(MotionEvent.ACTION_MOVE, 10L, 250f),
        Triple(MotionEvent.ACTION_MOVE, 20L, 150f), Triple(MotionEvent.ACTION_UP, 30L, 50f))

    /**
     * Two taps at x 100, each held 40 ms, with 80 ms between the first up and the second down.
     */
    private fun doubleTap(cell: View) = touch(cell, Triple(MotionEvent.ACTION_DOWN, 0L, 100f), Triple(MotionEvent.ACTION_UP, 40L, 100f),
        Triple(MotionEvent.ACTION_DOWN, 120L, 100f), Triple(MotionEvent.ACTION_UP, 160L, 100f))

    @Test
    fun messageGesturesRunTheirQuickActions() {
        var main = start()
        // Alice's message is the first cell whose message is not outgoing.
        fun aliceMessage(chat: ChatActivity) = chat.chatListView.find(org.telegram.ui.Cells.ChatMessageCell::class.java) { !it.messageObject.isOutOwner }!!
        var chat = openChat(main, Bundle().apply { putLong("user_id", 100002) })
        var cell = aliceMessage(chat)
        // by default a swipe to the left replies and a double tap does nothing
        swipeLeft(cell)
        // The reply shows in the input's hint as "Reply to: " followed by the message text.
        assertEquals("Reply to: " + cell.messageObject.messageText, chat.chatActivityEnterView.messageEditText.hint.toString())
        doubleTap(cell)
        // By default a double tap does not start selection.
        assertFalse(chat.messageOptions.isSelecting())
        back()
        // the choices as settings sync brings them from another device: a double tap selects, the swipe is off
        val quick = UserConfig.selectedAccount.forkController().quickActionsManager
        // setAction gives the double tap the SELECT action; setEnabled switches the double tap on
        // and the left swipe off.
        quick.setSettings(quick.settings.setAction(MessageGestureType.DOUBLE_TAP, false, MessageQuickAction.SELECT)
            .setEnabled(MessageGestureType.DOUBLE_TAP, false, true).setEnabled(MessageGestureType.SWIPE_LEFT, false, false))
        // The restart passes quickActionsManager.
        main = start(quick)
        chat = openChat(main, Bundle().apply { putLong("user_id", 100002) })
        cell = aliceMessage(chat)
        swipeLeft(cell)
        // The hint stays "Message", so the swipe no longer replies.
        assertEquals("Message", chat.chatActivityEnterView.messageEditText.hint.toString())
        doubleTap(cell)
        // The double tap selects exactly the tapped message.
        assertTrue(chat.messageOptions.isSelected(cell.messageObject))
    }
}
