package com.dalsaLix.fork.controller

import android.os.Looper
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.sync.SyncInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.stories.StoriesState
import com.dalsaLix.utils.helper.ForkPremiumHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** Settings sync: a paid account's change reaches the backend and comes back on a fresh install of the same account, and another device's change reaches this one at its next start; a stored state that it cannot read is fetched again. */
@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {

    private val account = UserConfig.selectedAccount
    private val userId = UserConfig.getInstance(account).clientUserId
    private val stories get() = account.forkController().storiesManager
    private var app: ActivityController<LaunchActivity>? = null

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 40_000
        while (!done()) {
            assertTrue("no $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
    }

    private fun hash() = getScopedPreferenceHelper(userId).lastSyncHash

    /** Waits for the end of the app's pushes: the hash stays and no apply holds the lock for 4 s. */
    private fun waitForPushes(what: String) {
        var last = hash() to System.currentTimeMillis()
        waitFor(what) {
            if (hash() != last.first || account.forkController().isGetSyncStateRequestLocked) last = hash() to System.currentTimeMillis()
            System.currentTimeMillis() - last.second > 4000
        }
    }

    private fun start() {
        app?.pause()?.stop()?.destroy()
        stories.reload()
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
    }

    @Test
    fun aChangedSettingComesBackOnAFreshInstallAndFromAnotherDevice() {
        BackendServer.start()
        BackendServer.reset()
        BackendServer.grantPremium(userId)
        start()
        waitFor("premium") { ForkPremiumHelper.isPremium() }
        // The first fetch finds nothing on the backend (its hash 0), and the app sends every setting.
        waitFor("the first backup") { hash() !in listOf("", "0") }
        // Each fetch of the start that found nothing sends every setting: all of them end before the change.
        waitForPushes("the first backup's pushes")
        val first = hash()
        stories.editSettings { setPanelEnabled(false) }
        waitFor("the change on the backend") { hash() != first }

        // A fresh install of the same account: no settings, no known state.
        val context = RuntimeEnvironment.getApplication()
        File(context.applicationInfo.dataDir, "shared_prefs").list()!!.forEach {
            context.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
        }
        stories.reload()
        assertTrue(stories.settings.isPanelEnabled)
        start()
        waitFor("the setting back from the backend") { !stories.settings.isPanelEnabled }
        // The app's own pushes after the restore (its pending migrations) end before the other device writes.
        waitForPushes("the app's pushes after the restore")

        // Another device of the account turns the bar on again; this one sees it at its next start.
        val other = KoinJavaComponent.get<SyncInteractor>(SyncInteractor::class.java)
            .applyState(userId, SyncState(storiesState = StoriesState(true, true, true, true))).blockingLast()
        assertTrue(other is Result.Success)
        start()
        waitFor("the other device's change") { stories.settings.isPanelEnabled }
    }

    @Test
    fun aStoredStateThatCannotBeReadIsFetchedAgain() {
        BackendServer.start()
        BackendServer.reset()
        // Another device stored a multi panel dialog type without its buttons.
        val put = URL(BackendServer.baseUrl + "api/sync/applyState").openConnection() as HttpURLConnection
        put.requestMethod = "POST"
        put.doOutput = true
        put.setRequestProperty("x-device-id", KoinJavaComponent.get<TelegramGateway>(TelegramGateway::class.java).deviceId)
        put.outputStream.use { it.write("""{"state":{"multiPanel":{"dialogTypes":{"CHAT":{"dialogType":"CHAT"}}}}}""".toByteArray()) }
        assertEquals(200, put.responseCode)
        val sync = KoinJavaComponent.get<SyncInteractor>(SyncInteractor::class.java)
        assertTrue(sync.getState(userId).blockingLast() is Result.Error)
        // The state was not read, so the next fetch still gets it rather than "not modified".
        assertTrue(sync.getState(userId).blockingLast() is Result.Error)
    }
}
