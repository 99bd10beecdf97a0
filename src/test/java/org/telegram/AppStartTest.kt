package org.telegram

import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor

/** The start: the backend is up before the app, and the process lifecycle follows the app's window. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theFirstRemoteConfigFetchReachesTheBackend() {
        // No start of the backend here: the tests' shared hook has it up before the Application.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val config = KoinJavaComponent.get<AppConfigPreferenceHelper>(AppConfigPreferenceHelper::class.java)
        waitFor("the backend's remote config") { config.aiChatBotUsername == "acme_ai_bot" }
    }

    @Test
    fun theProcessGoesToTheBackgroundAndComesBack() {
        // The manifest's androidx.startup provider, which Android creates as the process starts
        // (Robolectric installs no provider by itself).
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val events = mutableListOf<String>()
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        assertEquals(Lifecycle.State.RESUMED, lifecycle.currentState)
        AnalyticsManager.registerProvider(object : AnalyticsProvider {
            override fun onUserChanged(userId: Long) = Unit
            override fun trackEvent(event: AnalyticsEvent) {
                if (event is AnalyticsEvent.AppForeground) events += event.properties["open_type"].toString()
            }
        })

        controller.pause().stop()
        waitFor("the process in the background") { lifecycle.currentState == Lifecycle.State.CREATED }
        controller.start().resume()
        assertEquals(Lifecycle.State.RESUMED, lifecycle.currentState)
        // One event a process observer: the earlier tests' apps in this process left theirs.
        assertEquals(listOf("RESUME"), events.map { it.uppercase() }.distinct())
    }
}
