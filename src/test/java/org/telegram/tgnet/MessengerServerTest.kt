/*
 * Drives GramWalletPolling for a transfer hash and checks when its polling stops. Each subscriber
 * stores every answer and returns whether the answer held transactions; the tests expect polling
 * to end once it returns true. runUntil advances the main looper while the network thread answers
 * in between.
 */
package org.telegram.tgnet

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.tl.TL_wallet
import org.telegram.ui.LaunchActivity
import org.telegram.ui.Wallet.GramWalletPolling
import java.time.Duration

/** Requests that the first commit's classes send, answered by the server stand-in from its data file. */
@RunWith(RobolectricTestRunner::class)
class MessengerServerTest {

    /** Runs the main looper until [done], letting the network thread answer in between. */
    private fun runUntil(done: () -> Boolean) {
        // At most 200 rounds, each 100 ms of looper time plus a 5 ms real sleep. It returns early
        // only when done holds and otherwise falls through, which runUntil { false } uses to let
        // the whole span pass.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
    }

    @Test
    fun transferPollingStopsOnceTheServerKnowsTheMessageHash() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val answers = mutableListOf<TL_wallet.walletTransactions>()
        val polling = GramWalletPolling(UserConfig.selectedAccount, "f00dcafe01") { response ->
            answers += response
            response.transactions.isNotEmpty()
        }
        polling.start()
        runUntil { answers.isNotEmpty() }

        // Exactly one answer: it carried the transaction, so the subscriber returned true.
        assertEquals(1, answers.size)
        val tx = answers[0].transactions.single()
        assertEquals("a1b2c3", tx.hash)
        assertEquals(-1_500_000_000L, tx.amount)
        assertEquals(3_000_000L, tx.fee)

        // Nothing is polled after the subscriber took its answer.
        runUntil { false }
        assertEquals(1, answers.size)
    }

    @Test
    fun transferPollingKeepsAskingWhileTheHashIsUnknown() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val answers = mutableListOf<TL_wallet.walletTransactions>()
        // This hash is answered with no transactions, so the subscriber keeps returning false
        // until stop().
        val polling = GramWalletPolling(UserConfig.selectedAccount, "0000") { response ->
            answers += response
            response.transactions.isNotEmpty()
        }
        polling.start()
        runUntil { answers.size >= 3 }
        polling.stop()

        assertTrue(answers.size >= 3)
        assertTrue(answers.all { it.transactions.isEmpty() })
    }
}
