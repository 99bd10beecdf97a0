/*
 * Launches the main activity against a freshly reset backend server and polls until the activity's
 * start has signed the account in to the backend.
 */
package com.dalsaLix.utils.helper

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The app's start signs the account in to the app's backend through the sign-in bot, without a screen. */
@RunWith(RobolectricTestRunner::class)
class AuthHelperTest {

    @Test
    fun theStartSignsTheAccountInToTheBackend() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val until = System.currentTimeMillis() + 40_000
        // Waits until the account is authorized and no sign-in is still running, draining the main
        // looper each round so posted callbacks run, and fails after 40 seconds.
        while (!AuthGateHelper.isAuthorized() || AuthHelper.isAuthProcessing()) {
            assertTrue("the hidden sign-in did not finish", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
