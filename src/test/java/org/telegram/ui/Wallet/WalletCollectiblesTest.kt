package org.telegram.ui.Wallet

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.Stories.recorder.ButtonWithCounterView
import org.telegram.ui.TwoStepVerificationActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WalletCollectiblesTest {

    private val wallet get() = GramWallet.getInstance(UserConfig.selectedAccount)

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    /** Starts the app with a wallet and taps Settings, then Wallet; the collectibles come from the messenger server. */
    private fun openWallet(): WalletActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        wallet.create("EQCD39VS5jcptHL8vMjEXrzGaRcCVYto7HUn4bpAOg8xqB2N", GramWallet.NANO)
        idle()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Wallet")
        val main = LaunchActivity.getLastFragment() as WalletActivity
        waitFor("the collectibles") { main.fragmentView.find(WalletGiftCell::class.java) { it.isShown } != null }
        return main
    }

    /** Taps Continue on the transfer sheet, then enters [password] on the password screen. */
    private fun confirmWithPassword(next: ButtonWithCounterView, password: String) {
        next.performClick()
        waitFor("the transfer sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Continue")
        waitFor("the password screen") { LaunchActivity.getLastFragment() is TwoStepVerificationActivity }
        val screen = LaunchActivity.getLastFragment()
        screen.fragmentView.find(EditText::class.java) { true }!!.setText(password)
        screen.fragmentView.tapText("Next")
        waitFor("the answer") { LaunchActivity.getLastFragment() !== screen }
    }

    @Test
    fun aCollectibleIsTransferredOnlyWithTheAccountsPassword() {
        MessengerServer.getInstance().setPassword("trail-map", null)
        val main = openWallet()
        main.fragmentView.tapText("Plush Pepe #12")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Transfer collectible")
        val select = LaunchActivity.getLastFragment() as WalletSendSelectSender
        select.fragmentView.find(EditText::class.java) { it.hint == "Address or name" }!!.setText("0:" + "ab".repeat(32))
        idle()
        val next = select.fragmentView.find(ButtonWithCounterView::class.java) { true }!!
        // a wrong password: nothing leaves the wallet
        confirmWithPassword(next, "trial-map")
        assertTrue(LaunchActivity.getLastFragment() === select)
        assertEquals(2, wallet.collectibles.collectibles.size)

        confirmWithPassword(next, "trail-map")
        assertTrue(LaunchActivity.getLastFragment() === main)
        waitFor("the list without it") { !main.fragmentView.texts().contains("Plush Pepe #12") }
        // the server no longer holds it
        wallet.collectibles.collectibles.clear()
        wallet.loadCollectibles()
        waitFor("the server's collectibles") { wallet.collectibles.collectibles.isNotEmpty() }
        assertEquals(listOf("Desk Calendar #7"), wallet.collectibles.collectibles.map { it.name })
    }
}
