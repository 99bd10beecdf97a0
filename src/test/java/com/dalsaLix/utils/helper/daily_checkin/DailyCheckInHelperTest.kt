/*
 * Checks the daily check-in through DailyCheckInHelper against a reset backend server, with the
 * main activity launched before each test so the account is set up. await turns the helper's
 * success and failure callbacks into a blocking call by polling the main looper; status reads the
 * day's state, and watch counts one rewarded view. The test runs all of day one's required views,
 * checks that one more is refused, then moves the backend to the next day and checks the streak.
 */
package com.dalsaLix.utils.helper.daily_checkin

import android.os.Looper
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The daily check-in through DailyCheckInHelper, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DailyCheckInHelperTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
    }

    /**
     * Returns the success value, or throws with the reported error once the failure callback
     * fires. A null error becomes an empty string so the loop still ends. The success value has to
     * be non-null, because null here means still waiting.
     */
    private fun <T : Any> await(what: String, call: (Callbacks.Callback1<T>, Callbacks.Callback1<String>) -> Unit): T {
        var value: T? = null
        var error: String? = null
        call(Callbacks.Callback1 { value = it }, Callbacks.Callback1 { error = it ?: "" })
        val until = System.currentTimeMillis() + 20_000
        while (value == null && error == null) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return value ?: throw AssertionError("$what failed: $error")
    }

    private fun status(): DailyCheckInStatus =
        await<DailyCheckInStatusWithReward>("the status") { ok, failed -> DailyCheckInHelper.getStatus(true, ok, failed) }.dailyCheckInStatus

    /** null when the watch was counted, else the error the helper reported. */
    private fun watch(): String? {
        var error: String? = null
        // Both outcomes complete the await through ok, so a refused view comes back as an error
        // string instead of failing the test.
        await<Unit>("a watch") { ok, failed ->
            DailyCheckInHelper.fakeWatchAd(DailyCheckInAdType.REWARDED, { ok.invoke(Unit) }, { error = it; ok.invoke(Unit) })
        }
        return error
    }

    @Test
    fun todaysAdsCompleteTheDayAndTheNextDayRaisesTheStreak() {
        val first = status()
        assertEquals(1, first.currentDay)
        assertTrue(first.canWatchAds)

        repeat(first.adsTodayRequired) { assertEquals(null, watch()) }
        assertTrue(status().isTodayCompleted)
        // The backend refuses a view beyond today's quota, and the helper hands its error on.
        assertNotNull(watch())

        await<Unit>("the day change") { ok, failed -> DailyCheckInHelper.simulateDayTransition({ ok.invoke(Unit) }, failed) }
        val next = status()
        assertEquals(2, next.currentDay)
        assertFalse(next.isStreakBroken)
        assertEquals(0, next.adsTodayWatched)
    }
}
