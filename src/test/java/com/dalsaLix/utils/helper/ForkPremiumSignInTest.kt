/*
 * Marks account 0's client user as paid on a reset backend server, launches the main activity, and
 * polls until the premium check reports paid. That only happens once the start's sign-in has
 * reached the backend.
 */
package com.dalsaLix.utils.helper

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The start's sign-in reaches the premium check: an account that the backend knows as paid is paid once signed in. */
@RunWith(RobolectricTestRunner::class)
class ForkPremiumSignInTest {

    @Test
    fun anAccountBoughtElsewhereIsPaidAfterTheStartsSignIn() {
        BackendServer.start()
        BackendServer.reset()
        // Premium is granted before the activity starts, so the first check after sign-in can
        // already see it.
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val until = System.currentTimeMillis() + 40_000
        while (!ForkPremiumHelper.isPremium()) {
            assertTrue("still unpaid after the sign-in", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
