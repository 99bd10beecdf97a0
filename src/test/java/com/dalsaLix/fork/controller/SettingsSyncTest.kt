package com.dalsaLix.fork.controller

import android.os.Looper
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.StoriesManager
import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.AuthHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** Settings sync: a premium account's change goes to the backend and comes back on a device that lost it. */
@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {

    private val account = UserConfig.selectedAccount
    private val userId get() = UserConfig.getInstance(account).clientUserId

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
    }

    private fun hash() = getScopedPreferenceHelper(userId).lastSyncHash

    private fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aSyncedChangeIsStoredRemotelyAndRestoredFromIt() {
        // The app signs the account in to its backend as it starts.
        waitFor("the app's sign-in", 40) { AuthGateHelper.isAuthorized() && !AuthHelper.isAuthProcessing() }
        // The test's own purchase: the backend answers paid for this account.
        BackendServer.grantPremium(userId)
        ForkPremiumHelper.onCreate()
        waitFor("premium") { ForkPremiumHelper.isPremium() }

        val controller = forkController(account)
        controller.otherManager.editSettings { setSyncEnabled(true) }
        // The first fetch finds nothing on the backend, and the device sends every setting.
        controller.loadSyncState()
        waitFor("the first state on the backend") { hash() !in listOf("", "0") }
        val first = hash()
        controller.storiesManager.editSettings { setPanelEnabled(false) }
        waitFor("the change on the backend") { hash() != first }

        // A device without the change: local settings back to their defaults, no known state.
        controller.storiesManager.resetSettings()
        getScopedPreferenceHelper(userId).lastSyncHash = ""
        waitFor("the reset") { controller.storiesManager.settings.isPanelEnabled }

        controller.loadSyncState()
        waitFor("the synced setting") { !controller.storiesManager.settings.isPanelEnabled }
        assertFalse(StoriesManager(account).settings.isPanelEnabled)
    }
}
