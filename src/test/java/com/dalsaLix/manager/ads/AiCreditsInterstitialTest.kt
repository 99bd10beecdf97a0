/*
 * Drives the app against a local backend to check the AI credits' free-credits path. A forced
 * remote config fetch must first turn the interstitial flag on. Then the test opens a chat, sends
 * a deep link that brings up the credits sheet, and taps the free-credits item. An interstitial
 * must then be shown, and closing it must lead the backend to record a positive credit balance.
 * Each step polls its condition before the next one runs, so the order of the steps matters.
 */
package com.dalsaLix.manager.ads

import android.content.Intent
import android.net.Uri
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.PlaceholderScreenAd
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import org.telegram.ui.openChatFromList
import org.telegram.ui.tapText
import org.telegram.ui.waitFor
import org.telegram.ui.goOnline
import server.BackendServer

/** The interstitial that the remote config enables: the AI credits' free credits show it first, and its view earns the credits. */
@RunWith(RobolectricTestRunner::class)
class AiCreditsInterstitialTest {

    @Before
    fun start() {
        BackendServer.start()
        // The backend is reset right after it starts, so the test begins from the backend's reset
        // state.
        BackendServer.reset()
    }

    @Test
    fun theFreeCreditsShowTheInterstitialThatTheConfigEnables() {
        goOnline()
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        RemoteAppConfigManager.forceFetchConfig {}
        // The fetch callback is empty, so the test polls the flag instead, because the fetch ends
        // asynchronously.
        waitFor("the interstitial enabled") { AdsConfigManager.adsConfig.isInterstitialEnabled }
        openChatFromList(100002L)
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ime://ai/balance")))
        var sheet: AiCreditsBalanceBottomSheetDialog? = null
        // The sheet is taken from the latest dialog that Robolectric recorded, but only once it is
        // showing, and the also step keeps it in sheet.
        waitFor("the credits sheet") { (ShadowDialog.getLatestDialog() as? AiCreditsBalanceBottomSheetDialog)?.takeIf { it.isShowing }?.also { sheet = it } != null }
        // The label is looked up from the string resource, so the tap follows the resource's text.
        sheet!!.window!!.decorView.tapText(app.get().getString(R.string.ai_credits_get_free))
        waitFor("the interstitial") { PlaceholderScreenAd.currentShown is CASInterstitial }
        PlaceholderScreenAd.currentShown!!.close()
        // Credits are read from the backend for account 0's user id, not from the app.
        waitFor("the credits earned") { BackendServer.aiCredits(UserConfig.getInstance(0).clientUserId) > 0 }
    }
}
