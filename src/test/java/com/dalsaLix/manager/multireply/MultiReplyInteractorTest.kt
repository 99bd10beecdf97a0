/*
 * Starts the app connected to a local messenger server, loads a group chat's history with a raw
 * getHistory request, and passes two chosen messages to MultiReplyInteractor. The expected text
 * puts each message under its sender's username, with a blank line between messages. It also
 * carries one URL span per message that points at that message in the chat's public link. The
 * helpers pump the main looper, because both the request's answer and the Rx result arrive there.
 */
package com.dalsaLix.manager.multireply

import com.dalsaLix.manager.multireply.data.MultiReplyRepository
import com.dalsaLix.storage.domain.model.Result
import android.os.Looper
import io.reactivex.Single
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.MessageObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Components.URLSpanReplacement
import org.telegram.ui.LaunchActivity

@RunWith(RobolectricTestRunner::class)
class MultiReplyInteractorTest {

    private val account = UserConfig.selectedAccount
    private val controller = MessagesController.getInstance(account)

    /** Runs the main looper, where the messenger's answers arrive, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // The loop allows at most 200 rounds of 50 ms of looper time plus a 5 ms sleep, about 10
        // seconds in all, before it fails with "no answer".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("no answer")
    }

    private fun <T : Any> await(single: Single<T>): T {
        var value: T? = null
        // Only success is handled here, so value stays null on failure and the wait ends in the
        // "no answer" timeout.
        single.subscribe { it -> value = it }
        runUntil { value != null }
        return value!!
    }

    /** The book club's history, as the messenger server stand-in holds it. */
    private fun history(): List<MessageObject> {
        val answer = await(Single.create<TLRPC.messages_Messages> { emitter ->
            ConnectionsManager.getInstance(account).sendRequest(TLRPC.TL_messages_getHistory().apply {
                // getInputPeer takes a dialog id, and chats use negative ids.
                peer = controller.getInputPeer(-BOOK_CLUB)
                limit = 20
            }) { response, _ -> emitter.onSuccess(response as TLRPC.messages_Messages) }
        })
        // The answer's users and chats are put into the controller before the MessageObjects are
        // built, so the senders can be found from the message ids.
        controller.putUsers(answer.users, false)
        controller.putChats(answer.chats, false)
        return answer.messages.map { MessageObject(account, it, false) }
    }

    @Test
    fun quotesEachMessageOnceUnderItsSenderWithALinkToIt() {
        // The app as it starts: the chat list loads the chats that the server stand-in holds.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        runUntil { controller.getChat(BOOK_CLUB) != null }
        // Only messages 3 and 5 are kept, sorted by ascending id, so the expected text lists them
        // oldest first.
        val messages = history().filter { it.id == 3 || it.id == 5 }.sortedBy { it.id }
        val text = (await(MultiReplyInteractor(MultiReplyRepository())
            .getMultiReplyText(messages, controller.getChat(BOOK_CLUB))) as Result.Success).data

        // Each block is username, newline, text, newline, and the blocks are joined by a blank
        // line, which leaves one trailing newline.
        assertEquals("@danareed\nLoved the opening\n\n@alice\nStarting tonight\n", text.toString())
        val links = text.getSpans(0, text.length, URLSpanReplacement::class.java).map { it.url }
        assertEquals(listOf("https://t.me/bookclub/3", "https://t.me/bookclub/5"), links)
    }

    private companion object {
        const val BOOK_CLUB = 200004L
    }
}
