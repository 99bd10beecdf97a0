package com.dalsaLix.utils.helper.referral

import android.content.Intent
import android.net.Uri
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.browser.Browser
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor

/** Links from outside reach the app as Android delivers them; links that the app opens in the browser are counted. */
@RunWith(RobolectricTestRunner::class)
class AppLinksTest {

    @Test
    fun anAppLinkFromOutsideOpensTheLaunchWindowOnItsScreen() {
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps")).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(LaunchActivity::class.java.name, target.name)

        Robolectric.buildActivity(LaunchActivity::class.java, link.setClassName(target.packageName, target.name)).setup()
        waitFor("the mini apps screen") { LaunchActivity.getLastFragment() is MiniAppsRootFragment }
    }

    @Test
    fun onlyALinkOnTheMessengersHostsHandedToTheBrowserIsCounted() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val opened = mutableListOf<String>()
        AnalyticsManager.registerProvider(object : AnalyticsProvider {
            override fun onUserChanged(userId: Long) = Unit
            override fun trackEvent(event: AnalyticsEvent) {
                if (event is AnalyticsEvent.TelegramLinkOpened) opened += event.properties.toString()
            }
        })

        Browser.openUrl(activity, "https://example.org/page")
        Browser.openUrl(activity, "https://telegram.dog/news")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = generateSequence { app.nextStartedActivity }.map { it.dataString }.toSet()
        assertEquals(setOf("https://example.org/page", "https://telegram.dog/news"), started)
        assertEquals(1, opened.size)
    }
}
