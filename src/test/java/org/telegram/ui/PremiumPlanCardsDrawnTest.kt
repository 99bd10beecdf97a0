package org.telegram.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.dalsaLix.fork.ui.view.TabbedViewPager
import com.dalsaLix.ui.custom.PremiumTierView
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.utils.helper.AuthGateHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** The welcome offer's and the paywall's plan cards and headers as drawn (a class of its own: the offer's helper, a Kotlin object, keeps the preferences of the first app it met, so only that app can be made to see the offer). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PremiumPlanCardsDrawnTest {

    private fun View.drawn() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    private fun View.boundsIn(screen: View) = Rect().also { getDrawingRect(it); (screen as ViewGroup).offsetDescendantRectToMyCoords(this, it) }

    /** The welcome offer's trial line is drawn whole on its plan card; the paywall's plan card ends at its last plan, and the Lite header's texts read on the colour drawn behind them. */
    @Test
    fun theOfferAndPaywallShowTheirPlansWholeAndTheLiteHeaderReads() {
        BackendServer.start()
        BackendServer.reset()
        clearWelcomeOfferMarks()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the welcome offer's trial") { "7 days free" in LaunchActivity.getLastFragment().fragmentView.texts() }
        val offer = LaunchActivity.getLastFragment().fragmentView
        val trial = offer.find(TextView::class.java) { it.text.toString() == "7 days free" }!!
        val line = trial.boundsIn(offer)
        // The line's foot, just above its baseline, has the text's grey on it.
        val foot = offer.drawn().let { bitmap -> (line.left until line.right).count { Color.red(bitmap.getPixel(it, line.top + trial.baseline - 1)) < 200 } }
        assertTrue("the trial line's foot is hidden", foot > 0)
        back()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Skip")
        waitFor("the app's sign-in") { AuthGateHelper.isAuthorized() && LaunchActivity.getLastFragment() is MainTabsActivity }

        val screen = openPaywallFromMain().fragmentView
        val card = screen.find(TabbedViewPager::class.java) { true }!!.boundsIn(screen)
        val lastPlan = screen.find(TextView::class.java) { it.text.toString() == "1 month" }!!.let { text -> generateSequence(text as View) { it.parent as? View }.first { it is PremiumTierView } }.boundsIn(screen)
        assertTrue("the card ends ${card.bottom - lastPlan.bottom} px below its last plan", card.bottom - lastPlan.bottom <= 2)
        screen.tapText("Lite")
        val bitmap = screen.drawn()
        for (text in listOf("Premium Lite", "Remove the ads with Premium Lite.")) {
            val view = screen.find(TextView::class.java) { it.text.toString() == text }!!
            val behind = view.boundsIn(screen).let { bitmap.getPixel(it.left + 1, it.top + 1) }
            assertTrue(text, ColorUtils.calculateContrast(view.currentTextColor, behind) >= 3.0)
        }
    }
}
