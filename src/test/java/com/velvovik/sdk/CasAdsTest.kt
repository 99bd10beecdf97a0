/*
 * Drives CAS SDK classes for the manager, rewarded, app open and native ads in a started activity,
 * logging every screen-ad callback as a short text in events. The tests assert on the exact order
 * of those texts. closeShownAd finds the single button inside the latest dialog's content and
 * clicks it, which closes a shown full-screen ad. The rewarded test first shows with nothing
 * loaded, then loads, shows, waits out the placeholder ad's length and closes, expecting the
 * reward before the dismissal.
 */
package com.velvovik.sdk

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.PlaceholderMediationAd
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The CAS ad jobs the app runs (manager start, rewarded, app open, native), through the SDK's own classes. */
@RunWith(RobolectricTestRunner::class)
class CasAdsTest {

    /**
     * JUnit makes a new instance for each test, so the activity is fresh and events starts empty
     * every time.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()

    private val callback = object : ScreenAdContentCallback {
        override fun onAdLoaded(ad: AdContentInfo) { events += "loaded" }
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) { events += "loadFailed" }
        override fun onAdShowed(ad: AdContentInfo) { events += "showed" }
        override fun onAdFailedToShow(format: AdFormat, error: AdError) { events += "showFailed ${error.code}" }
        override fun onAdDismissed(ad: AdContentInfo) { events += "dismissed" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the close button of the ad on screen. */
    private fun closeShownAd() {
        // Expects the ad's views to sit directly in the first child of the dialog's content;
        // single fails if that group holds no button or more than one.
        val root = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().single().performClick()
        idle()
    }

    @Test
    fun managerBuildsAndReportsItsInitialization() {
        val results = ArrayList<String?>()
        val manager = CAS.buildManager()
            .withCasId("demo")
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { results += it.error ?: "ok ${it.manager?.managerID}" }
            .build(activity)
        // build sets the shared CAS.manager at once, before the looper runs the completion
        // listener.
        assertSame(manager, CAS.manager)
        idle()
        assertEquals(listOf<String?>("ok demo"), results)

        // An empty CAS ID outside test mode fails: through the listener when there is one, else thrown.
        CAS.buildManager().withCompletionListener { results += it.error }.build(activity)
        assertEquals("Not registered ID", results.last())
        assertThrows(RuntimeException::class.java) { CAS.buildManager().build(activity) }
    }

    @Test
    fun rewardedAdLoadsShowsAndGrantsTheRewardOnClose() {
        val ad = CASRewarded(activity, "demo")
        ad.setContentCallback(callback)
        ad.setOnImpressionListener { events += "impression ${it.format}" }

        // Showing before a load fails and grants nothing.
        ad.show(activity) { events += "reward" }
        idle()
        // Only the show failure is logged; the reward callback never runs.
        assertEquals(listOf("showFailed ${AdError.NOT_READY.code}"), events)
        events.clear()

        ad.load(activity)
        idle()
        assertTrue(ad.isLoaded())
        ad.show(activity) { events += "reward ${it.format}" }
        // show takes the loaded ad, so isLoaded turns false immediately.
        assertFalse(ad.isLoaded())
        // watched for its length, then closed
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PlaceholderMediationAd.LENGTH_SECONDS.toLong()))
        closeShownAd()

        assertEquals(
            listOf("loaded", "showed", "impression REWARDED", "reward REWARDED", "dismissed"),
            events
        )
    }

    @Test
    fun appOpenAdLoadsShowsAndCloses() {
        val ad = CASAppOpen(activity, "demo")
        ad.setContentCallback(callback)
        ad.setOnImpressionListener { events += "impression ${it.format}" }
        ad.load(activity)
        idle()
        ad.show(activity)
        // No idle is needed between show and close, because closeShownAd drains the looper itself.
        closeShownAd()

        assertEquals(listOf("loaded", "showed", "impression APP_OPEN", "dismissed"), events)
        assertFalse(ad.isLoaded())
    }

    @Test
    fun nativeLoaderDeliversAnAdUnlessCancelled() {
        val loaded = ArrayList<NativeAdContent>()
        val nativeCallback = object : NativeAdContentCallback() {
            override fun onNativeAdLoaded(content: NativeAdContent, contentInfo: AdContentInfo) { loaded += content }
            override fun onNativeAdFailedToLoad(error: AdError) { events += "failed" }
        }
        val loader = CASNativeLoader(activity, "demo", nativeCallback)
        loader.load()
        // The load completes on the main looper, so isLoading stays true until the drain.
        assertTrue(loader.isLoading)
        idle()
        assertEquals(1, loaded.size)
        assertFalse(loader.isLoading)

        val cancelled = CASNativeLoader(activity, "demo", nativeCallback)
        cancelled.load()
        // Cancelling before the drain drops the delivery and reports no failure either, so events
        // stays empty.
        cancelled.cancelLoad()
        idle()
        assertEquals(1, loaded.size)
        assertTrue(events.isEmpty())
    }
}
