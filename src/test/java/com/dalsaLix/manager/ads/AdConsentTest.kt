/*
 * Tests that the ads start only after the ads consent has been gathered at app start. start()
 * resets the backend, goes online and clears AdsManager.isUserConsentAccepted. Each test then sets
 * ConsentInformation.formRequired, builds LaunchActivity and waits for AdsManager.isStopped to
 * turn false. end() destroys the activity and sets formRequired back to false, because that switch
 * is static and would otherwise carry into the next test.
 */
package com.dalsaLix.manager.ads

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.LaunchActivity
import org.telegram.ui.back
import org.telegram.ui.find
import org.telegram.ui.goOnline
import org.telegram.ui.tapText
import org.telegram.ui.waitFor
import server.BackendServer

/** The app's start gathers the ads consent before the ads start. */
@RunWith(RobolectricTestRunner::class)
class AdConsentTest {

    /**
     * Kept so that end() can tear the activity down. It stays null if a test fails before building
     * it.
     */
    private var app: ActivityController<LaunchActivity>? = null
    /**
     * Read fresh from the user messaging platform for the application each time it is used.
     */
    private val consent get() = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
        // Cleared here, so a later true value proves that this start set it.
        AdsManager.isUserConsentAccepted = false
    }

    @After
    fun end() {
        app?.pause()?.stop()?.destroy()
        ConsentInformation.formRequired = false
    }

    /** Where a form is required: the data-usage sheet first, its two choices labelled on their buttons; Get subscription opens the premium screen, whose close asks again; Continue shows the form, and then the ads start. */
    @Test
    fun whereAFormIsRequiredTheAdsStartOnlyAfterTheConsent() {
        ConsentInformation.formRequired = true
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // Draws the sheet onto a 480×800 bitmap so its buttons lay out their text. Each label's
        // first line must then end within its button's width.
        sheet.window!!.decorView.run { draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))) }
        // each choice's label is drawn on its button
        for (label in listOf("Continue", "Get subscription")) sheet.window!!.decorView.find(BigActionButton::class.java) { it.text.toString() == label }!!
            .run { assertTrue(label, layout.getLineRight(0) <= width) }
        sheet.window!!.decorView.tapText("Get subscription")
        assertTrue(LaunchActivity.getLastFragment() is ForkPremiumFragment)
        back()
        // Closing the premium screen shows a new sheet, while the ads stay stopped and consent is
        // still not granted.
        val again = ShadowDialog.getLatestDialog()
        assertNotSame(sheet, again)
        assertTrue(again.isShowing)
        assertTrue(AdsManager.isStopped)
        assertFalse(consent.canRequestAds())

        again.window!!.decorView.tapText("Continue")
        // Consent completes asynchronously, so the test polls until the ads have started.
        waitFor("the ads' start") { !AdsManager.isStopped }
        assertTrue(consent.canRequestAds())
        assertTrue(AdsManager.isUserConsentAccepted)
    }

    @Test
    fun whereNoFormIsNeededTheAdsStartWithConsent() {
        // With no form required, the ads start without any tap.
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the ads' start") { !AdsManager.isStopped }
        assertTrue(consent.canRequestAds())
        assertTrue(AdsManager.isUserConsentAccepted)
    }
}
