package com.dalsaLix.ui.daily_checkin

import android.os.Looper
import android.view.View
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import com.velvovik.internal.content.PlaceholderMediationAd
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.BoostsActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import org.telegram.ui.goOnline
import server.BackendServer

/**
 * The day's ads by taps: the first claim leads to the progress screen, whose countdown turns into the next claim;
 * the second ad completes the day (the page shows it), and the next day goes on with the streak.
 */
@RunWith(RobolectricTestRunner::class)
class DailyCheckInProgressTest {

    private fun status(): DailyCheckInStatus {
        var status: DailyCheckInStatus? = null
        DailyCheckInHelper.getStatus(reloadIgnoringCache = true, onSuccess = { status = it.dailyCheckInStatus }, onError = null)
        waitFor("the status") { status != null }
        return status!!
    }

    /** Claims from the check-in sheet now on screen, and closes the ad that it shows. */
    private fun claimAndWatch() {
        waitFor("the sheet") { ShadowDialog.getLatestDialog().let { it is DailyCheckInBottomSheet && it.isShowing } }
        val sheet = ShadowDialog.getLatestDialog() as DailyCheckInBottomSheet
        // its subtitle: the monthly price that the days add up to
        assertTrue(sheet.window!!.decorView.texts().toString(), sheet.window!!.decorView.texts().any { it.startsWith("Check in every day and get Premium worth ") && it.endsWith(" a month for free.") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        sheet.window!!.decorView.tapText("Claim free")
        // the placeholder ad (a rewarded one, or an interstitial in a dialog of its own); the user watches it to its end, then closes it
        waitFor("the ad") { PlaceholderMediationAd.currentShown != null || ShadowDialog.getLatestDialog().let { it !== sheet && it.isShowing } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PlaceholderMediationAd.LENGTH_SECONDS.toLong()))
        PlaceholderMediationAd.currentShown?.close() ?: ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun theProgressScreenLeadsToTheNextClaimTheDaysCompletionAndTheStreak() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val checkIn = SettingsTabItemType.DAILY_CHECK_IN.title
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")

        LaunchActivity.getLastFragment().fragmentView.tapText(checkIn)
        claimAndWatch()
        waitFor("the counted ad") { status().adsTodayWatched == 1 }
        // the sheet goes on to the progress screen; back on the settings, the row now opens it too
        waitFor("the progress screen after the claim") { LaunchActivity.getLastFragment() is BoostsActivity }
        LaunchActivity.getLastFragment().finishFragment()
        shadowOf(Looper.getMainLooper()).idle()
        LaunchActivity.getLastFragment().fragmentView.tapText(checkIn)
        waitFor("the progress screen") { LaunchActivity.getLastFragment() is BoostsActivity }
        val progress = LaunchActivity.getLastFragment() as BoostsActivity
        assertTrue(progress.fragmentView.texts().toString(), progress.fragmentView.texts().any { it.startsWith("Next ad in") })

        // the cooldown passes (on the backend too); the countdown turns into the next claim
        DailyCheckInHelper.resetCooldown(null, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        progress.fragmentView.tapText("Claim the next ad")
        claimAndWatch()
        waitFor("the day's completion") { status().let { it.adsTodayWatched == 2 && it.isTodayCompleted } }
        // the page shows the status after the claim
        waitFor("the page's new status") { progress.fragmentView.texts().let { "Ads watched today: 2 of 2" in it && "Claim the next ad" !in it } }

        // the next day goes on with the streak: day 2, no ad yet
        DailyCheckInHelper.simulateDayTransition(null, null)
        waitFor("the next day") { status().let { it.currentDay == 2 && it.adsTodayWatched == 0 && !it.isStreakBroken } }
    }
}
