/*
 * Checks the premium intro's demo reward against a local backend. A direct claim made with no ad
 * watched is refused as not confirmed. An ad closed after two seconds leaves no pending reward and
 * no premium. An ad watched for the placeholder's full length ends with the demo offer consumed
 * and the account's tier above NONE. A second claim then hits the cooldown. watchTheDemoAd drives
 * each attempt through the fragment's presenter and returns only once no submission is in
 * progress, so the assertions after it see a finished attempt.
 */
package com.dalsaLix.manager.ads

import android.os.Looper
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.storage.data.network.model.error.firebase.ForkPremiumErrorStatus
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper
import com.velvovik.internal.content.PlaceholderMediationAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor
import org.telegram.ui.goOnline
import server.BackendServer

/** The demo premium of the premium intro: a reward for an ad watched to its end, which the backend confirms. */
@RunWith(RobolectricTestRunner::class)
class PremiumDemoRewardTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        goOnline()
    }

    /**
     * seconds is how far the main looper's clock moves while the ad is open. For example, 2 gives
     * the early close and LENGTH_SECONDS gives a full watch.
     */
    private fun watchTheDemoAd(fragment: ForkPremiumFragment, seconds: Long) {
        fragment.presenter.onGetDemoPremiumClick()
        waitFor("the ad") { PlaceholderMediationAd.currentShown != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        PlaceholderMediationAd.currentShown!!.close()
        waitFor("the attempt's end") { !fragment.presenter.isDemoSubmissionInProgress }
    }

    /**
     * Loading emissions are skipped and the first real result is awaited. A non-Success result
     * fails on the cast, and any tier other than NONE counts as premium.
     */
    private fun isPremium(premium: PremiumInteractor) =
        (premium.getOwnSubscriptionStatus().skipWhile { it.isLoading() }.blockingFirst() as Result.Success).data!!.tier != PremiumStatusTier.NONE

    @Test
    fun theAdWatchedToItsEndEarnsTheDemoOnceAndNeitherAnEarlyCloseNorAClaimWithNoWatch() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The claims below need the account to be authorized, so the test waits for sign-in first.
        waitFor("the signed-in account") { KoinJavaComponent.get<AuthManager>(AuthManager::class.java).isAuthorized() }
        val premium = KoinJavaComponent.get<PremiumInteractor>(PremiumInteractor::class.java)
        // This claim uses a zero timestamp and no watched ad, and the backend must answer
        // ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED.
        val none = premium.claimDemoPremium("cas", 0L).blockingFirst()
        assertEquals(ForkPremiumErrorStatus.ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED, (none as Result.Error).error.status)
        val fragment = ForkPremiumFragment("intro", null, true)
        activity.presentFragment(fragment)

        watchTheDemoAd(fragment, 2)
        // The early close must leave neither a pending reward nor a premium tier.
        assertFalse(PremiumDemoRewardHelper.hasPendingReward() || isPremium(premium))

        watchTheDemoAd(fragment, PlaceholderMediationAd.LENGTH_SECONDS.toLong())
        // the claim goes out, then the account's status (which the app polls) answers premium
        waitFor("the demo claimed") { PremiumDemoRewardHelper.isDemoOfferConsumed() && !PremiumDemoRewardHelper.hasPendingReward() }
        assertTrue(isPremium(premium))
        // one demo an account
        val second = premium.claimDemoPremium("cas", System.currentTimeMillis()).blockingFirst()
        assertEquals(ForkPremiumErrorStatus.ERR_DEMO_PREMIUM_COOLDOWN, (second as Result.Error).error.status)
    }
}
