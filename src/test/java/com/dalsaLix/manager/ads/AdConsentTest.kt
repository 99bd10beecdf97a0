package com.dalsaLix.manager.ads

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.velvovik.internal.content.PlaceholderMediationAd
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor
import org.telegram.ui.goOnline
import server.BackendServer

/** Where a consent form is required, the ads' start asks for consent first and loads the ad with the answer. */
@RunWith(RobolectricTestRunner::class)
class AdConsentTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
        ConsentInformation.formRequired = true
    }

    @After
    fun end() {
        ConsentInformation.formRequired = false
    }

    @Test
    fun theConsentFormIsAnsweredBeforeTheAdLoads() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        assertFalse(AdsManager.isUserConsentAccepted)
        AdsRewardHelper.wantInitAdSdk(AdPlacement.DAILY_CHECK_IN, Callbacks.Callback1 { })
        waitFor("the ad") { PlaceholderMediationAd.currentShown != null }
        assertTrue(UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication()).canRequestAds())
        assertTrue(AdsManager.isUserConsentAccepted)
        PlaceholderMediationAd.currentShown!!.close()
    }
}
