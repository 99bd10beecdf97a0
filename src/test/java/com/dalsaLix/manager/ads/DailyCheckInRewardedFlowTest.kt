package com.dalsaLix.manager.ads

import android.os.Looper
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper
import com.velvovik.internal.content.PlaceholderMediationAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import org.telegram.ui.goOnline
import server.BackendServer

/**
 * The daily check-in's rewarded ad, from the flow's start through the ad SDK stand-in's
 * placeholder to the watch that the backend counts.
 */
@RunWith(RobolectricTestRunner::class)
class DailyCheckInRewardedFlowTest {

    private lateinit var activity: LaunchActivity

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            // the main thread's delayed work (the grace for a late reward after a close) runs too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private class Outcome {
        @Volatile var error: String? = null
        @Volatile var rewarded = false
        @Volatile var finished: String? = null
    }

    /** Starts the flow, waits for the placeholder ad, watches it for [seconds] and closes it as the user would. */
    private fun watchOneAd(seconds: Int = PlaceholderMediationAd.LENGTH_SECONDS): Outcome {
        val outcome = Outcome()
        AdsRewardHelper.startShowingRewardedFlow(
            AdPlacement.DAILY_CHECK_IN,
            false,
            Callbacks.Callback1 { outcome.error = it },
            AdRewardedType.REWARDED,
            AdsLoadingCallbacks(
                onAdTrackedAndResumed = Callbacks.Callback { outcome.rewarded = true },
                onFinished = Callbacks.Callback1 { outcome.finished = it },
            ),
            activity,
        )
        waitFor("the ad or an error") { PlaceholderMediationAd.currentShown != null || outcome.error != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong()))
        PlaceholderMediationAd.currentShown?.close()
        waitFor("the flow's end") { outcome.finished != null || outcome.error != null }
        return outcome
    }

    private fun lastAdWatchTime(): Long =
        KoinJavaComponent.get<DailyCheckInPreferenceHelper>(DailyCheckInPreferenceHelper::class.java).lastAdWatchTime

    @Test
    fun theAdWatchedToItsEndIsCountedAndNeitherAnEarlyCloseNorASecondInsideTheCooldown() {
        // Closed before its end, the ad earns nothing.
        val early = watchOneAd(seconds = 2)

        assertEquals(activity.getString(org.telegram.messenger.R.string.rewarded_watch_ad_to_end_to_get_reward), early.error)
        assertFalse(early.rewarded)
        assertEquals(0L, lastAdWatchTime())

        val first = watchOneAd()

        assertNull(first.error)
        assertTrue(first.rewarded)
        waitFor("the view counted") { lastAdWatchTime() > 0 }
        val counted = lastAdWatchTime()

        // The backend's cooldown between two views refuses the next reward.
        val second = watchOneAd()

        assertNotNull(second.error)
        assertFalse(second.rewarded)
        assertEquals(counted, lastAdWatchTime())
    }
}
