/*
 * Opens the chat with user 100003 from the chat list and follows its transfer card against the
 * backend and messenger servers, which are reset before each test. The card stays pending through
 * five seconds of main-looper time while the messenger server has no record of the transaction.
 * Once the server confirms that transaction, the card turns received.
 */
package org.telegram.ui.Wallet

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatActionCell
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.openChatFromList
import org.telegram.ui.waitFor
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class GramTransferMessageTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    @Test
    fun anIncomingTransferShowsAsReceivedOnceTheServerRecordsIt() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
        val chat = openChatFromList(100003L)
        // The first shown action cell in the chat's list is taken as the transfer card. A height
        // above zero shows it was laid out, not only attached.
        val card = chat.chatListView.find(ChatActionCell::class.java) { it.isShown }!!
        assertTrue(card.isTransferPending && card.height > 0)
        // the server doesn't know the transfer yet: the card keeps waiting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(card.isTransferPending)

        MessengerServer.getInstance().confirmWalletTransaction("f00dcafe02")
        waitFor("the transfer received") { !card.isTransferPending }
    }
}
