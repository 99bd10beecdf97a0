package com.dalsaLix.ui.mini_apps

import android.os.Looper
import android.view.View
import com.cleversolutions.ads.android.CASBannerView
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.MiniAppsHelper
import com.velvovik.internal.content.PlaceholderMediationAd
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.MessagesController
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MiniAppScreen
import org.telegram.ui.find
import org.telegram.ui.waitFor
import org.telegram.ui.goOnline
import server.BackendServer

/** A mini app's screen shows the app's banner when its page asks, and runs the rewarded ad that it asks for: the reward only for a full watch, taken by the backend. */
@RunWith(RobolectricTestRunner::class)
class MiniAppAdsTest {

    private lateinit var screen: MiniAppScreen

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the app's sign-in and the helper bot") { AuthGateHelper.isAuthorized() && MessagesController.getInstance(0).getUser(100005L) != null }
        MiniAppsHelper.openMiniApp(MessagesController.getInstance(0).getUser(100005L), null)
        waitFor("the mini app") { LaunchActivity.getLastFragment() is MiniAppScreen }
        screen = LaunchActivity.getLastFragment() as MiniAppScreen
    }

    private fun told(type: String) = screen.pageEvents.any { it.startsWith("$type ") }

    @Test
    fun thePageAsksForTheBannerWhichShowsAtTheScreensFoot() {
        screen.postEvent("show_banner_ad", """{"req_id": "b1", "placement": "menu"}""")
        waitFor("the banner") { told("banner_ad_shown") && told("banner_ad_impression") }
        val banner = screen.fragmentView.find(CASBannerView::class.java) { it.isShown }!!
        banner.find(View::class.java) { it.hasOnClickListeners() }!!.performClick()
        waitFor("the click") { told("banner_ad_clicked") }

        screen.postEvent("hide_banner_ad", "{}")
        waitFor("the banner hidden") { screen.fragmentView.find(CASBannerView::class.java) { it.isShown } == null }
    }

    /** The page asks for a rewarded ad; the user watches it for [seconds] and closes it. */
    private fun watchRewarded(reqId: String, seconds: Int) {
        screen.postEvent("show_rewarded_ad", """{"req_id": "$reqId", "type": "rewarded", "game_id": "g1", "placement": "level_end"}""")
        waitFor("the ad") { PlaceholderMediationAd.currentShown != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong()))
        PlaceholderMediationAd.currentShown!!.close()
    }

    @Test
    fun theRewardedAdThatThePageAsksForIsRewardedOnlyWhenWatchedToItsEnd() {
        // closed early: the page hears of the failure, and nothing reaches the backend
        watchRewarded("r1", seconds = 2)
        waitFor("the early close") { told("rewarded_ad_failed") }
        assertFalse(told("rewarded_ad_watched"))

        // watched to its end: the app submits the watch, and the page hears once the backend took it
        watchRewarded("r2", seconds = PlaceholderMediationAd.LENGTH_SECONDS)
        waitFor("the reward") { told("rewarded_ad_watched") }
        assertTrue(screen.pageEvents.toString(), screen.pageEvents.any { it.startsWith("rewarded_ad_watched ") && "r2" in it && "app" in it })
    }
}
