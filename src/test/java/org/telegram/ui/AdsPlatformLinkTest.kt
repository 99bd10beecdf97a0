package org.telegram.ui

import com.dalsaLix.fork.enums.MainTabType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The ads platform's mini app link that the app opens reaches LaunchActivity; a class of its own, as the app's helpers keep the first start's preferences. */
@RunWith(RobolectricTestRunner::class)
class AdsPlatformLinkTest {

    /** The settings' Ads platform banner asks, then hands its link to the app, which opens Pay Helper's mini app. */
    @Test
    fun theAdsPlatformBannersLinkOpensPayHelpersMiniApp() {
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val main = LaunchActivity.getLastFragment() as MainTabsActivity
        main.tab(MainTabType.SETTINGS)!!.performClick()
        idle()
        main.fragmentView.tapText("Ads platform")
        waitFor("the question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Open")
        // Browser hands the messenger's own link to the app, as Android delivers it.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://t.me/acme_pay_helper/app?startapp=settings", opened.dataString)
        app.newIntent(opened)
        waitFor("Pay Helper's mini app") { (LaunchActivity.getLastFragment() as? MiniAppScreen)?.bot?.username == "acme_pay_helper" }
    }
}
