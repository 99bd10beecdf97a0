package org.telegram.ui

import android.os.Bundle
import android.os.Looper
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.ShopOffersHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Components.Premium.PremiumButtonView
import server.BackendServer
import java.time.Duration

/** The premium paywall's plans and purchase, and the core's premium, gift and stars screens through the fork's shop: each ends unpaid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PremiumShopTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            BackendServer.start()
            BackendServer.reset()
        }
    }

    private fun start(): LaunchActivity {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("the app's sign-in") { AuthGateHelper.isAuthorized() }
        return activity
    }

    @Test
    fun paywallShowsTheBackendsPlansAndItsPurchaseLeavesTheAccountUnpaid() {
        start()
        val paywall = ForkPremiumFragment("settings")
        LaunchActivity.getLastFragment().presentFragment(paywall)
        waitFor("the plans") { paywall.fragmentView.texts().any { "39.99" in it } }
        paywall.fragmentView.find(PremiumButtonView::class.java) { true }!!.buttonLayout.performClick()
        // The store is not here, so the plan is bought through the premium bot: its chat opens with the plan's command.
        waitFor("the premium bot") { (LaunchActivity.getLastFragment() as? ChatActivity)?.dialogId == 100009L }
        assertFalse(ForkPremiumHelper.isPremium())
    }

    @Test
    fun premiumGiftAndStarsScreensLeaveForTheShop() {
        val activity = start()
        // The start's first load of the shop's offers comes before the sign-in and fails; the shop asks again 30 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the shop's offers") { ShopOffersHelper.isActive && ShopOffersHelper.getPremiumOptions().isNotEmpty() }
        // The shop opens the chosen checkout's page, after its bot (shop.json's) was started with that checkout.
        fun shopOpened(): String {
            var url: String? = null
            waitFor("the shop") { url = shadowOf(activity).nextStartedActivity?.dataString; url != null }
            val history = TLRPC.TL_messages_getHistory().apply { peer = TLRPC.TL_inputPeerUser().apply { user_id = 100009L }; limit = 1 }
            return url!!.substringAfterLast('/') + " " + (MessengerServer.getInstance().handle(0, history) as TLRPC.messages_Messages).messages.firstOrNull()?.message
        }
        val main = LaunchActivity.getLastFragment() as MainTabsActivity
        main.fragmentView.tapText("Settings")
        main.fragmentView.tapText("Premium")
        LaunchActivity.getLastFragment().fragmentView.tapText("Premium for 12 months, $39.99")
        assertEquals("premium?user=danareed&months=12&gift=false /start premium-12m-danareed", shopOpened())

        LaunchActivity.getLastFragment().presentFragment(ProfileActivity(Bundle().apply { putLong("user_id", 100003) }))
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Gift Premium")
        val sheet = ShadowDialog.getLatestDialog()
        sheet.window!!.decorView.tapText("Premium for 1 month, $4.99")
        assertEquals("premium?user=bobstone&months=1&gift=true /start premium-1m-gift-bobstone", shopOpened())
        LaunchActivity.getLastFragment().fragmentView.tapText("Gift Premium")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("500 Stars, $8.99")
        assertEquals("stars?user=bobstone&amount=500&gift=true /start stars-500-gift-bobstone", shopOpened())
        // Alice has premium: her gift goes to the messenger's premium bot that its app config names, with /gift
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity(Bundle().apply { putLong("user_id", 100002) }))
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Gift Premium")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Premium for 1 month, $4.99")
        waitFor("the premium bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.dialogId == 100012L }
        back()

        main.fragmentView.tapText("Telegram Stars")
        LaunchActivity.getLastFragment().fragmentView.tapText("100 Stars, $1.99")
        assertEquals("stars?user=danareed&amount=100&gift=false /start stars-100-danareed", shopOpened())
        assertFalse(ForkPremiumHelper.isPremium())
    }
}
