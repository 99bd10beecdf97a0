package org.telegram.ui

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalsaLix.ui.ai.chat.AiChatMessageItem
import com.dalsaLix.ui.ai.chat.SimpleChatAdapter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.telegram.messenger.R
import org.telegram.messenger.LocaleController
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.RecyclerListView
import org.telegram.ui.Stories.recorder.HintView2
import server.BackendServer

/** The AI chat sheet, opened from a chat's menu, shows its settings hint once its page is shown, then the attach-history hint; each hint's text lies on screen by what it explains, and the taps that hide them reach what they land on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AiChatHintsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAiChatHintsShowBesideWhatTheyExplainAndPassTheTapThatHidesThem() {
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chat = openChatFromList(100002L)
        chat.tapMenu("Ask AI")
        val sheet = chat.aiChatBottomSheet!!
        val window = sheet.window!!.decorView
        val input = sheet.containerView.find(ChatActivityEnterView::class.java) { true }!!
        val list = sheet.containerView.find(RecyclerListView::class.java) { it.adapter is SimpleChatAdapter }!!
        val settingsHint = LocaleController.getString(R.string.ai_chat_input_tooltip)
        waitFor("the settings hint") { settingsHint in sheet.containerView.texts() }
        idle()

        // the settings hint's text is on screen, in its bubble, above the options button it explains
        val settings = hintText(sheet.containerView, settingsHint)
        assertTrue("settings hint at ${settings.box}, options at ${input.customStartButton.onWindow()}",
            settings.box.bottom <= input.customStartButton.onWindow().top && settings.inside(window))

        // a tap on the sheet's title hides it, and the attach-history hint follows under the list's first row
        tap(window, sheet.containerView.find(TextView::class.java) { it.text.toString() == "Ask AI" }!!)
        val historyHint = LocaleController.getString(R.string.ai_chat_history_tooltip)
        waitFor("the history hint") { historyHint in sheet.containerView.texts() }
        idle()
        val history = hintText(sheet.containerView, historyHint)
        assertTrue("history hint at ${history.box}, row at ${list.getChildAt(0).onWindow()}",
            history.box.top >= list.getChildAt(0).onWindow().bottom && history.inside(window))

        // a question typed while the hint shows goes with the first tap on Send
        input.messageEditText.setText("How far is the moon?")
        tap(window, sheet.containerView.find(ImageView::class.java) { it.contentDescription == "Send" && it.isShown }!!)
        val adapter = list.adapter as SimpleChatAdapter
        assertTrue((0 until adapter.itemCount).any { (adapter.getItem(it) as? AiChatMessageItem.Message)?.messageObject?.run { isOut && messageText.toString() == "How far is the moon?" } == true })
    }

    /** A hint's text as laid out on the window, and the box its hint view keeps for the bubble (within its padding). */
    private class HintText(val box: Rect, val bubble: Rect) {
        fun inside(window: View) = bubble.contains(box) && Rect(0, 0, window.width, window.height).contains(box)
    }

    private fun hintText(container: View, text: String): HintText {
        val hint = container.find(HintView2::class.java) { it.text.toString() == text }!!
        val at = hint.onWindow()
        val bubble = Rect(at.left + hint.paddingLeft, at.top + hint.paddingTop, at.right - hint.paddingRight, at.bottom - hint.paddingBottom)
        return HintText(hint.find(TextView::class.java) { it.text.toString() == text }!!.onWindow(), bubble)
    }

    private fun View.onWindow(): Rect {
        val at = IntArray(2)
        getLocationInWindow(at)
        return Rect(at[0], at[1], at[0] + width, at[1] + height)
    }

    /** A finger's tap at the view's middle, given to the window as a touch. */
    private fun tap(window: View, view: View) {
        val at = view.onWindow()
        val now = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0))
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0))
        idle()
    }
}
