/*
 * Opens the premium screen from the launch activity with "settings", waits for its "Voice to text"
 * feature and taps it. It then checks that the feature sheet holds a shown
 * ForkPremiumPagerHeaderView. The screen qualifiers fix the device at 411 by 891 dp.
 */
package com.dalsaLix.ui.custom

import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.Components.Premium.PremiumFeatureBottomSheet
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor

/** A feature of the fork's premium screen opens its sheet, headed by the fork's pager header. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ForkPremiumPagerHeaderTest {

    @Test
    fun aForkFeaturesSheetShowsTheForkHeader() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val paywall = ForkPremiumFragment("settings")
        LaunchActivity.getLastFragment().presentFragment(paywall)
        waitFor("the features") { "Voice to text" in paywall.fragmentView.texts() }
        paywall.fragmentView.tapText("Voice to text")
        // The sheet is read right after the tap with no wait, so the tap must open it
        // synchronously.
        val sheet = ShadowDialog.getLatestDialog() as PremiumFeatureBottomSheet
        // isShown holds only when the header and all its ancestors are visible and attached.
        assertNotNull(sheet.window!!.decorView.find(ForkPremiumPagerHeaderView::class.java) { it.isShown })
    }
}
