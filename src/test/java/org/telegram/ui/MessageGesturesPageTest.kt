package org.telegram.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.extensions.forkController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.ui.Cells.ChatMessageCell

/** The Message gestures page: its chooser picks others' messages, where a double tap is set to copy; a double tap on Alice's message copies it. */
@RunWith(RobolectricTestRunner::class)
class MessageGesturesPageTest {

    private fun doubleTap(cell: View) {
        val start = android.os.SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 40L, MotionEvent.ACTION_DOWN to 120L, MotionEvent.ACTION_UP to 160L)) {
            cell.dispatchTouchEvent(MotionEvent.obtain(start + if (at < 120L) 0L else 120L, start + at, action, 100f, 20f, 0))
        }
        idle()
    }

    @Test
    fun doubleTapOnOthersMessagesRunsTheChosenAction() {
        UserConfig.selectedAccount.forkController().quickActionsManager.resetSettings()
        val main = AppRestarts().start()
        main.tab(MainTabType.SETTINGS)!!.performClick()
        idle()
        main.fragmentView.tapText("Message gestures")
        val page = LaunchActivity.getLastFragment().fragmentView
        page.tapText("Gestures on others’ messages")
        page.tapText("Double tap")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Copy")
        assertEquals(true, "Copy" in page.texts())
        back()
        main.tab(MainTabType.CHATS)!!.performClick()
        idle()

        val chat = openChatFromList(100002L)
        val cell = chat.chatListView.find(ChatMessageCell::class.java) { !it.messageObject.isOutOwner }!!
        // the text is read before the tap: the list may bind the cell to another message as it settles
        val text = cell.messageObject.messageText.toString()
        doubleTap(cell)
        val clipboard = chat.parentActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
