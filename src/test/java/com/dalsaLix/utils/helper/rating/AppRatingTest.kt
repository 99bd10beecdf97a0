package com.dalsaLix.utils.helper.rating

import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.dalsaLix.fork.integrator.DialogsActivityIntegrator
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.ui.ads.findViewsOfType
import com.dalsaLix.ui.dialogs.rating.AppRatingBannerView
import com.dalsaLix.ui.dialogs.rating.RatingStarsView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.idle
import org.telegram.ui.tapChat
import org.telegram.ui.tapText
import org.telegram.ui.waitFor
import java.time.Duration

/** The rating banner over the chat list, raised on the return from a chat, and where a rating leads; the banners' taps. */
// A phone's height: the list's header (folders, stories, tabs, banners) leaves Robolectric's default 470dp only a few rows.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class AppRatingTest {

    private lateinit var root: View

    @Before
    fun start() {
        // The manifest's androidx.startup provider, created as the process starts: the session follows the process.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        root = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        waitFor("the chat list") { shown("Alice Moss") != null }
    }

    private fun shown(text: String): TextView? =
        root.findViewsOfType(TextView::class.java).firstOrNull { it.text?.toString() == text && it.isShown }

    private fun banner(): AppRatingBannerView? = root.findViewsOfType(AppRatingBannerView::class.java).firstOrNull { it.isShown }

    /** A user of a week and a day, over a minute into the session, comes back from a chat. */
    private fun raiseBanner() {
        val preferences = KoinJavaComponent.get<PreferenceHelper>(PreferenceHelper::class.java)
        preferences.firstAppLoginTime = System.currentTimeMillis() - Duration.ofDays(8).toMillis()
        AppRatingHelper.debugShiftDays(8)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        root.tapChat("Alice Moss")
        LaunchActivity.instance!!.onBackPressed()
        waitFor("the rating banner") { banner() != null }
    }

    private fun rate(stars: Int) {
        (banner()!!.findViewsOfType(RatingStarsView::class.java).first().getChildAt(stars - 1)).performClick()
        idle()
    }

    @Test
    fun aHighRatingLeadsToTheStorePage() {
        raiseBanner()
        rate(5)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("the store page") { generateSequence { app.nextStartedActivity }.any { it.dataString.orEmpty().contains("details?id=") } }
        assertTrue(banner() == null)
    }

    @Test
    fun aLowRatingLeadsToTheSorryNote() {
        raiseBanner()
        rate(1)
        waitFor("the sorry note") { shown("Sorry to hear that. Tell us what to improve.") != null }
    }

    @Test
    fun theShareBannersTapOpensTheAppsShareSheet() {
        val list = (LaunchActivity.getLastFragment() as MainTabsActivity).dialogsActivity as DialogsActivityIntegrator
        list.executeBannerAction(DialogsBanner.AppShare)
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is AppShareSheet)
    }
}
