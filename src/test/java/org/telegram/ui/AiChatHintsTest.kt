package org.telegram.ui

import android.view.MotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.R
import org.telegram.messenger.LocaleController
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.ActionBarMenuSubItem
import org.telegram.ui.Stories.recorder.HintView2
import server.BackendServer

/** The AI chat sheet, opened from a chat's menu, shows its settings hint once its page is shown, then the attach-history hint. */
@RunWith(RobolectricTestRunner::class)
class AiChatHintsTest {

    @Test
    fun theOpenedAiChatShowsItsSettingsHintThenTheHistoryHint() {
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chat = openChatFromList(100002L)
        val more = chat.actionBar.find(ActionBarMenuItem::class.java) { it.contentDescription == "More options" }!!
        more.performClick()
        idle()
        more.popupLayout.find(ActionBarMenuSubItem::class.java) { it.textView.text.toString() == "Ask AI" }!!.performClick()
        idle()
        val sheet = chat.aiChatBottomSheet!!
        val settingsHint = LocaleController.getString(R.string.ai_chat_input_tooltip)
        waitFor("the settings hint") { settingsHint in sheet.containerView.texts() }

        // a tap hides the settings hint, and the attach-history hint follows
        sheet.containerView.find(HintView2::class.java) { it.text.toString() == settingsHint }!!.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor("the history hint") { LocaleController.getString(R.string.ai_chat_history_tooltip) in sheet.containerView.texts() }
    }
}
