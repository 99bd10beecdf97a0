package org.telegram.ui

import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.Cells.ChatMessageCell

/** Links in a chat's messages: a tap opens one, a long press copies it as the app keeps links (a messenger link's shared form offered first). */
@RunWith(RobolectricTestRunner::class)
class ChatLinkCopyTest {

    @Test
    fun aLongPressedMessengerLinkOffersItsSharedFormToCopy() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chat = openChatFromList(100002L)
        waitFor("the links flag") {
            // a link that has a shared form (the parser's name and payload patterns are hidden: the empty ones)
            chat.didPressMessageUrl(URLSpan("https://telegram.me/?start="), true, null, null)
            ShadowDialog.getLatestDialog()?.let { it.isShowing && "telegram.me/?start=" in it.window!!.decorView.texts() } == true
        }
        val choice = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("t.sharelink.example/?start=", "telegram.me/?start="), choice.texts().filter { it.endsWith("?start=") })
        choice.tapText("t.sharelink.example/?start=")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("https://t.sharelink.example/?start=", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    // the text measured as drawn, so that a touch on the link is on the text's view
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTapOnALinkInAMessageOpensItAndALongPressCopiesIt() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chat = openChatFromList(100003L)
        fun press(ms: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // the cell that shows the message now (rows are rebound as the chat loads), at a point on the link, the text's last word
            val cell = chat.chatListView.find(ChatMessageCell::class.java) { it.messageObject.id == 9 }!!
            val text = cell.find(TextView::class.java) { it.text.toString() == cell.messageObject.messageOwner.message }!!
            val offset = text.length() - 3
            val line = text.layout.getLineForOffset(offset)
            val (left, top) = IntArray(2).also(text::getLocationInWindow).zip(IntArray(2).also(cell::getLocationInWindow)) { a, b -> a - b }
            val x = left + text.totalPaddingLeft + text.layout.getPrimaryHorizontal(offset)
            val y = top + text.totalPaddingTop + (text.layout.getLineTop(line) + text.layout.getLineBottom(line)) / 2f
            val now = SystemClock.uptimeMillis()
            cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            cell.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, x, y, 0))
            idle()
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).clearNextStartedActivities()
        // tapped again while the chat's late answers rebind its rows under the finger
        waitFor("the link opened") { press(50); shadowOf(app).nextStartedActivity?.dataString == "https://example.org/notes" }
        // held: copied, and the message's menu stays shut
        press(ViewConfiguration.getLongPressTimeout() + 100L)
        assertEquals("https://example.org/notes", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
    }
}
