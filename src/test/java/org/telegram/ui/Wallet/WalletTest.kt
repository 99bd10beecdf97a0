package org.telegram.ui.Wallet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity

@RunWith(RobolectricTestRunner::class)
class WalletTest {

    private val from = "EQCD39VS5jcptHL8vMjEXrzGaRcCVYto7HUn4bpAOg8xqB2N"
    private val to = "0:" + "ab".repeat(32)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun clickText(root: View, text: String) {
        val view = views(root).first { (it as? TextView)?.text?.toString() == text }
        var target: View? = view
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        (target ?: view).performClick()
        idle()
    }

    @Test
    fun sendFromTheMainScreenLowersTheShownBalance() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val wallet = GramWallet.getInstance(UserConfig.selectedAccount)
        wallet.create(from, 10 * GramWallet.NANO)
        activity.presentFragment(WalletActivity())
        idle()
        val main = LaunchActivity.getLastFragment() as WalletActivity
        assertEquals("10 TON", main.shownBalance.toString())

        clickText(main.fragmentView, "Send money")
        val amount = LaunchActivity.getLastFragment() as WalletSendEnterAmount
        amount.recipientEdit.setText(to)
        amount.amountEdit.setText("1.5")
        amount.sendButton.performClick()
        idle()

        assertTrue(LaunchActivity.getLastFragment() is WalletActivity)
        assertEquals("8.495 TON", main.shownBalance.toString())
        assertEquals(1, wallet.transactions.size)
        assertTrue(GramWallet.addressEquals(to, wallet.transactions[0].peer.address))
    }

    @Test
    fun dnsAnswerNeedsOneRecordForTheDomainWithAValidAddress() {
        fun answer(vararg records: String) = JSONObject("{\"records\":[" + records.joinToString(",") + "]}")
        val good = "{\"domain\":\"alice.ton\",\"dns_wallet\":\"$to\"}"
        assertEquals(to, GramWalletDns.parseWalletAddress("alice.ton", answer(good)))
        assertNull(GramWalletDns.parseWalletAddress("alice.ton", answer(good, good)))
        assertNull(GramWalletDns.parseWalletAddress("bob.ton", answer(good)))
        assertNull(GramWalletDns.parseWalletAddress("alice.ton", answer("{\"domain\":\"alice.ton\",\"dns_wallet\":\"nope\"}")))
        assertEquals("alice.ton", GramWalletDns.normalizeDomain("Alice.TON"))
        assertNull(GramWalletDns.normalizeDomain("a..ton"))
        assertNull(GramWalletDns.normalizeDomain("ton"))
    }
}
