package com.dalsaLix.ui.premium.subscription

import android.os.Looper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import server.BackendServer
import java.time.Duration

/**
 * Pending until ForkPremiumHelper and the Koin graph come in: the premium screen of an account
 * that has bought nothing shows the unpaid state, and its purchase stops at the store, which is not
 * here (Play Billing answers unpaid): the account stays unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class ForkPremiumFragmentTest {

    @Before
    fun setUp() {
        BackendServer.start()
        BackendServer.reset()
    }

    private fun idle(ms: Long = 2_000) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun anUnpaidAccountSeesTheOfferAndItsPurchaseLeavesItUnpaid() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val fragment = ForkPremiumFragment("test")
        activity.presentFragment(fragment)
        idle()

        assertFalse(ForkPremiumHelper.isPremium())
        assertTrue(fragment.fragmentView.isShown)

        fragment.presenter.onSubscribeClick(activity)
        idle()
        // The store can't be reached, so nothing was bought and the backend still answers unpaid.
        assertFalse(ForkPremiumHelper.isPremium())
    }
}
