package com.dalsaLix.utils.helper

import android.os.Looper
import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The alive ping: the signed-in account's snapshot goes to the backend, and again when it changes. */
@RunWith(RobolectricTestRunner::class)
class AliveHelperTest {

    private val account = UserConfig.selectedAccount

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
    }

    private fun delivered(userId: Long) = getScopedPreferenceHelper(userId).submittedAliveFingerprint

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theSnapshotIsSentOnceSignedInAndAgainWhenTheNameChanges() {
        val userId = UserConfig.getInstance(account).clientUserId
        // Not signed in to the backend (the main window, which signs in, isn't up yet): nothing is sent.
        AliveHelper.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", delivered(userId))

        // The main window's start signs in (AuthHelper.checkAuth), and its success sends the snapshot.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the first snapshot") { delivered(userId).isNotEmpty() }
        val first = delivered(userId)

        UserConfig.getInstance(account).getCurrentUser().first_name = "Renamed"
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.mainUserInfoChanged)
        waitFor("the changed snapshot") { delivered(userId) != first }
        assertNotEquals(first, delivered(userId))
    }
}
