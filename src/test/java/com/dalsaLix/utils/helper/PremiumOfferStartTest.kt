package com.dalsaLix.utils.helper

import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.back
import org.telegram.ui.clearWelcomeOfferMarks
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor

/** The intro premium offer at the app's start: once, over the main screen of a fresh install; closing it names its free days. */
@RunWith(RobolectricTestRunner::class)
class PremiumOfferStartTest {

    @Test
    fun aFreshInstallOfAnUnpaidAccountSeesTheOfferOnceAtStart() {
        val preferences = clearWelcomeOfferMarks()
        val first = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("intro offer") { LaunchActivity.getLastFragment() is ForkPremiumFragment }
        // the offer's discount against the monthly plan's year, and its free days (shop.json)
        waitFor("the offer's terms") { "Get Premium 50% off, with 7 days free." in LaunchActivity.getLastFragment().fragmentView.texts() }
        assertTrue(PremiumOfferHelper.isWelcomeFlowRunning)

        // Back asks to keep the offer; skipping closes it and ends the flow, with nothing bought.
        back()
        assertTrue("Try it free for 7 days" in ShadowDialog.getLatestDialog().window!!.decorView.texts())
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Skip")
        waitFor("main screen") { LaunchActivity.getLastFragment() is MainTabsActivity }
        assertFalse(PremiumOfferHelper.isWelcomeFlowRunning)
        assertFalse(ForkPremiumHelper.isPremium())
        assertTrue(preferences.isPremiumOfferShown())

        first.pause().stop().destroy()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("a settled start") { !PremiumOfferHelper.isWelcomeFlowRunning }
        assertTrue(LaunchActivity.getLastFragment() is MainTabsActivity)
    }
}
