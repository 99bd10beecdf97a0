package org.telegram.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.ui.custom.PremiumTierView
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.ShopOffersHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.Components.Premium.PremiumButtonView
import server.BackendServer
import java.time.Duration

/** The premium paywall's plans, tabs and purchase, and the core's premium, gift and stars screens through the fork's shop: each ends unpaid. */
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

    private fun openPaywall(): ForkPremiumFragment = start().let { openPaywallFromMain() }

    /** The Lite tab shows Lite's header, features and button, and its button buys Lite's plan (through the premium bot: the store is not here). */
    @Test
    fun theLiteTabShowsAndSellsLite() {
        val paywall = openPaywall()
        paywall.fragmentView.tapText("Lite")
        val texts = paywall.fragmentView.texts()
        for (text in listOf("Premium Lite", "Remove the ads with Premium Lite.", "Disable ads", "Subscribe for $1.99 per month")) assertTrue(texts.toString(), text in texts)
        assertFalse(texts.toString(), "Voice to text" in texts)
        paywall.fragmentView.find(PremiumButtonView::class.java) { true }!!.buttonLayout.performClick()
        waitFor("the premium bot") { (LaunchActivity.getLastFragment() as? ChatActivity)?.dialogId == 100009L }
        assertEquals("/start lite_1m", lastMessageWith(100009L))
        assertFalse(ForkPremiumHelper.isPremium())
    }

    /** The yearly plan's white "-33%" stands on its coloured pill. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDiscountBadgeIsDrawnOnItsPill() {
        val badge = openPaywall().fragmentView.find(TextView::class.java) { it.text.toString() == "-33%" }!!
        val tier = generateSequence(badge.parent as View) { it.parent as? View }.first { it is PremiumTierView } as PremiumTierView
        val bounds = Rect().also { badge.getDrawingRect(it); tier.offsetDescendantRectToMyCoords(badge, it) }
        val bitmap = Bitmap.createBitmap(tier.width, tier.height, Bitmap.Config.ARGB_8888)
        tier.draw(Canvas(bitmap))
        // The badge's padding, beside its text at half its height: the pill's colour.
        val pixel = bitmap.getPixel(bounds.left + badge.paddingLeft / 2, bounds.centerY())
        assertEquals(255, Color.alpha(pixel))
        assertNotEquals(Color.WHITE, pixel)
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
            return url!!.substringAfterLast('/') + " " + lastMessageWith(100009L)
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

/** Taps the link in the text that holds it, scrolled to in the screen's list. */
private fun View.tapLink(text: String) {
    val list = find(RecyclerView::class.java) { true }!!
    waitFor("the link") { find(TextView::class.java) { text in it.text.toString() } != null || false.also { list.scrollBy(0, 200) } }
    val view = find(TextView::class.java) { text in it.text.toString() }!!
    (view.text as Spanned).getSpans(0, view.text.length, ClickableSpan::class.java).single().onClick(view)
    idle()
}

/** The paywall as the daily check-in's benefits open it from the main screen, with its plans. */
internal fun openPaywallFromMain(): ForkPremiumFragment {
    val main = LaunchActivity.getLastFragment()
    main.fragmentView.tapText("Settings")
    main.fragmentView.tapText("Daily check-in")
    waitFor("the daily check-in") { ShadowDialog.getLatestDialog()?.isShowing == true }
    ShadowDialog.getLatestDialog().window!!.decorView.tapLink("See features")
    LaunchActivity.getLastFragment().fragmentView.tapLink("See features")
    val paywall = LaunchActivity.getLastFragment() as ForkPremiumFragment
    waitFor("the plans") { paywall.fragmentView.texts().any { "39.99" in it } }
    return paywall
}
