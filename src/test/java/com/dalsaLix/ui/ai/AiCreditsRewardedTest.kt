/*
 * startWithRewardedFreeCredits resets the server, brings the device online and publishes a config
 * that turns the interstitial off. It then starts the app and forces a config fetch, waiting until
 * AdsConfigManager reflects the change; AiQuotaTest calls it too. The test opens the AI chat tab
 * and runs "Get free" twice. The first ad is closed after 2 s and no credits may reach the server.
 * The second is watched for the placeholder's full length, and the test waits for a positive
 * balance.
 */
package com.dalsaLix.ui.ai

import android.os.Looper
import com.dalsaLix.fork.ui.view.AiChatCreditsView
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog
import com.velvovik.internal.content.PlaceholderMediationAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.ui.ChatActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.find
import org.telegram.ui.goOnline
import org.telegram.ui.tapText
import org.telegram.ui.waitFor
import server.BackendServer

/** Starts the app on an online device whose free credits show the rewarded ad, not the interstitial that the backend publishes on. */
internal fun startWithRewardedFreeCredits() {
    BackendServer.reset()
    goOnline()
    // Published before the app starts and fetched by the forced fetch below.
    BackendServer.publishRemoteConfig("android_interstitial_ad_enabled", "false")
    Robolectric.buildActivity(LaunchActivity::class.java).setup()
    RemoteAppConfigManager.forceFetchConfig {}
    // Until this flag is off, "Get free" could still lead to the interstitial instead of the
    // rewarded ad.
    waitFor("the interstitial off") { !AdsConfigManager.adsConfig.isInterstitialEnabled }
}

/** The AI credits' "Get free": a rewarded ad watched to its end earns credits, one closed early earns none. */
@RunWith(RobolectricTestRunner::class)
class AiCreditsRewardedTest {

    @Test
    fun getFreeEarnsCreditsForAFullWatchOnly() {
        startWithRewardedFreeCredits()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("AI chat")
        waitFor("the AI bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.currentUser?.username == "acme_ai_bot" }
        val bot = LaunchActivity.getLastFragment() as ChatActivity
        // A lambda, so each call reads the server's current balance for the signed-in account.
        val earned = { BackendServer.aiCredits(UserConfig.getInstance(0).clientUserId) }
        // The short watch must come first: after a full watch the balance would already be above 0
        // and the zero check would fail.
        for (seconds in listOf(2L, PlaceholderMediationAd.LENGTH_SECONDS.toLong())) {
            bot.actionBar.find(AiChatCreditsView::class.java) { true }!!.performClick()
            waitFor("the credits sheet") { (ShadowDialog.getLatestDialog() as? AiCreditsBalanceBottomSheetDialog)?.isShowing == true }
            ShadowDialog.getLatestDialog().window!!.decorView.tapText("Get free")
            waitFor("the ad") { PlaceholderMediationAd.currentShown != null }
            // Advances the main looper's clock by this many seconds, which is how the ad's watch
            // time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            PlaceholderMediationAd.currentShown!!.close()
            // Waiting for the close lets the next round's wait see a newly shown ad, not this one.
            waitFor("the ad closed") { PlaceholderMediationAd.currentShown == null }
            if (seconds == 2L) {
                // Gives a late reward 3 more seconds to arrive before the balance is checked to be
                // exactly 0.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                assertEquals(0.0, earned(), 0.0)
            }
        }
        // Only the full-length watch can have earned this.
        waitFor("the credits earned") { earned() > 0 }
    }
}
