package com.dalsaLix.ui.daily_checkin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.fork.utils.SettingsTabItemHelper
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import com.velvovik.internal.content.PlaceholderMediationAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.LaunchActivity
import org.telegram.ui.goOnline
import server.BackendServer

/**
 * The daily check-in sheet as the settings row opens it, on the backend's status: its claim button
 * shows the rewarded ad (the ad SDK stand-in's placeholder), and the closed ad counts for today.
 */
@RunWith(RobolectricTestRunner::class)
class DailyCheckInBottomSheetTest {

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun status(): DailyCheckInStatus {
        var status: DailyCheckInStatus? = null
        DailyCheckInHelper.getStatus(reloadIgnoringCache = true, onSuccess = { status = it.dailyCheckInStatus }, onError = null)
        waitFor("the status") { status != null }
        return status!!
    }

    @Test
    fun theSheetsClaimShowsTheAdAndTheClosedAdCountsForToday() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()

        SettingsTabItemHelper.open(LaunchActivity.getLastFragment(), SettingsTabItemType.DAILY_CHECK_IN)
        waitFor("the sheet") { LaunchActivity.getLastFragment().visibleDialog is DailyCheckInBottomSheet }
        val sheet = LaunchActivity.getLastFragment().visibleDialog as DailyCheckInBottomSheet
        // The device's clock passes the claim button's 5 s click throttle (it counts from boot).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        var claim: View? = views(sheet.window!!.decorView).first { (it as? TextView)?.text?.toString() == "Claim free" }
        while (claim != null && !claim.hasOnClickListeners()) claim = claim.parent as? View
        claim!!.performClick()

        // The placeholder ad shows; the user watches it to its end (the reward needs that), then closes it.
        waitFor("the ad") { ShadowDialog.getLatestDialog().let { it != null && it !== sheet && it.isShowing } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PlaceholderMediationAd.LENGTH_SECONDS.toLong()))
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("the counted watch") { status().adsTodayWatched == 1 }
        assertEquals(1, status().adsTodayWatched)
    }
}
