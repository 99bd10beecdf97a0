package org.telegram.ui.ActionBar

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.tl.TL_wallet
import org.telegram.ui.LaunchActivity
import org.telegram.ui.Wallet.GramWallet
import org.telegram.ui.Wallet.NewBottomSheet
import org.telegram.ui.Wallet.WalletTonConnectSessionsFragment

/** A first-commit screen presented in LaunchActivity's stack, and its first-commit sheet shown over the window. */
@RunWith(RobolectricTestRunner::class)
class FragmentsAndSheetsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(root: View) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    private fun clickText(root: View, text: String) {
        var target: View? = views(root).first { (it as? TextView)?.text?.toString() == text }
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target!!.performClick()
        idle()
    }

    @Test
    fun connectedAppsScreenDisconnectsAnAppFromItsSheet() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val wallet = GramWallet.getInstance(UserConfig.selectedAccount)
        val session = TL_wallet.tonConnectSession().apply {
            id = "s1"
            manifest = TL_wallet.tonConnectManifest().apply { name = "Dex Swap"; url = "https://dex.example/app" }
        }
        wallet.tonConnect.sessions.add(session)

        activity.presentFragment(WalletTonConnectSessionsFragment())
        idle()
        val screen = LaunchActivity.getLastFragment() as WalletTonConnectSessionsFragment
        assertTrue(screen.fragmentView.isShown)

        clickText(screen.fragmentView, "Dex Swap")
        val sheet = ShadowDialog.getLatestDialog() as NewBottomSheet
        assertTrue(sheet.isShowing)
        assertTrue("dex.example" in texts(sheet.window!!.decorView))

        clickText(sheet.window!!.decorView, "Disconnect")
        assertFalse(sheet.isShowing)
        assertTrue(wallet.tonConnect.sessions.isEmpty())
        assertFalse("Dex Swap" in texts(screen.fragmentView))
    }
}
