package com.solrivia.mobile.interstitialads

import android.app.Activity
import android.os.Looper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.LoadParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Solrivia interstitial: a show that never displays does not block later loads. */
@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun aReloadWhileAShowWaitsForItsRenderLeavesSplitLoadsOpen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = InterstitialAd(activity)
        val failures = ArrayList<String>()
        ad.onFailed = { failures += it }
        val loads = ArrayList<InterstitialLoadResult>()

        // The bid is won, and the creative's page is still loading when show is asked for.
        ad.load(LoadParams()) { loads += it }
        idle()
        ad.show()
        idle()
        // A re-load cancels that render, so the show never displays.
        ad.load(LoadParams()) { loads += it }
        idle()
        assertEquals(2, loads.count { it is InterstitialLoadSuccess })

        val bids = ArrayList<BidResult>()
        ad.bid(LoadParams()) { bids += it }
        idle()
        ad.load(bids.single() as BidResult.Success)
        idle()
        assertTrue(failures.toString(), failures.isEmpty())
        ad.destroy()
    }
}
