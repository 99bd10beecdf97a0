/*
 * Checks that, for an account granted premium on the backend, turning on the suggested Profanity
 * messages filter from Settings makes a matching chat message show as spoilers while the message
 * before it stays plain. Before each run, start boots and resets the backend and messenger
 * servers. hidden reads the spoiler state from the spans of a cell's message text, and tap sends a
 * short down/up pair. The test walks Settings, Chat screen and Message filters, returns to the
 * chat list, then taps the hidden words twice: a cancelled question keeps the spoilers, and a
 * confirmed one removes them from the cell and from the message's entities.
 */
package org.telegram.ui

import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.widget.TextView
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.MessagesFiltrationHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.MessageObject
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.TextStyleSpan
import server.BackendServer

/** A message holding a word of an enabled messages filter: its spoilers, and the question before they are revealed.
 *  A class of its own, so that the app's premium helper is bound to this run's own start. */
@RunWith(RobolectricTestRunner::class)
class ChatFilterSpoilersTest {

    @Before
    fun start() {
        // Started and reset before each test, so that a filter or premium grant from an earlier
        // run cannot leak into this one.
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    private fun tabs() = LaunchActivity.getLastFragment() as MainTabsActivity

    /**
     * Returns the first visible message cell whose message passes the test, or null when no cell
     * matches, for example while the chat is still loading.
     */
    private fun ChatActivity.cell(test: (MessageObject) -> Boolean): ChatMessageCell? =
        fragmentView.find(ChatMessageCell::class.java) { test(it.messageObject) }

    private fun hidden(cell: ChatMessageCell): Boolean {
        // The text view is matched by its plain text equal to the raw message, so the `!!` throws
        // if the cell shows the message any other way. A text that is not Spanned carries no spans
        // and counts as not hidden.
        val text = cell.find(TextView::class.java) { it.text.toString() == cell.messageObject.messageOwner.message }!!.text as? Spanned
        // Hidden means that at least one TextStyleSpan over the whole text is a spoiler.
        return text != null && text.getSpans(0, text.length, TextStyleSpan::class.java).any { it.isSpoiler }
    }

    private fun tap(view: android.view.View) {
        val now = SystemClock.uptimeMillis()
        // Both events share the down time, and the up comes 50 ms later at the same point (5, 5),
        // so the pair is read as a tap and not as a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
    }

    @Test
    fun aMessageWithAWordOfAnEnabledFilterShowsAsSpoilersThatATapAsksToReveal() {
        // a paid account (the filters are paid-only)
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // The grant is made on the backend before launch, and the helper has to report premium
        // before the paid-only filter pages can be used.
        waitFor("premium") { ForkPremiumHelper.isPremium() }
        // the suggested Profanity filter, turned on from its page
        tabs().fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Chat screen")
        val chatScreen = LaunchActivity.getLastFragment().fragmentView
        // The row may sit below the visible part of the list. Each failed check scrolls the list
        // 300 px and still answers false through also, so the wait goes on until the row is shown.
        waitFor("the filters' row") { "Message filters" in chatScreen.texts() || false.also { chatScreen.find(androidx.recyclerview.widget.RecyclerView::class.java) { true }!!.scrollBy(0, 300) } }
        chatScreen.tapText("Message filters")
        val page = LaunchActivity.getLastFragment().fragmentView
        waitFor("the suggestion") { "Profanity" in page.texts() }
        page.tapText("Add")
        // The filter is confirmed in the helper's list of the user's filters and not on the page,
        // so the chat later reads a filter that is really enabled.
        waitFor("the filter on") { MessagesFiltrationHelper.currentUserMessagesFiltersSubject.value!!.any { it.messagesFilter.isEnabled } }
        // Two backs close the filters page and the Chat screen page, which brings the tabs back
        // for the Chats tab.
        repeat(2) { LaunchActivity.instance.onBackPressed(); idle() }
        tabs().fragmentView.tapText("Chats")

        val chat = openChatFromList(-200003L)
        // Message 6 holds the filtered word, and its spoilers can appear only after the filter
        // list reaches the chat, so the check waits.
        waitFor("the spoilers") { chat.cell { it.id == 6 }?.let(::hidden) == true }
        // Message 5 has no filtered word and must stay unhidden, which shows that the filter hides
        // only matching messages.
        assertFalse(hidden(chat.cell { it.id == 5 }!!))
        // Looked up again on each call, because the cell's text view can be rebuilt between taps.
        fun words() = chat.cell { it.id == 6 }!!.find(TextView::class.java) { it.text.toString() == "My damn boots are still wet" }!!
        // asked first: cancelled, the words stay hidden
        tap(words())
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Cancel")
        assertTrue(hidden(chat.cell { it.id == 6 }!!))
        tap(words())
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("OK")
        assertFalse(hidden(chat.cell { it.id == 6 }!!))
        // Revealing also strips the stop-word spoiler entity from the message itself, so the
        // spoiler does not come back when the cell is redrawn.
        assertFalse(MessagesFiltrationHelper.hasStopWordSpoilerEntity(chat.cell { it.id == 6 }!!.messageObject.messageOwner.entities))
    }
}
