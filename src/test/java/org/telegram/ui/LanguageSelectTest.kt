package org.telegram.ui

import android.content.res.Configuration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.messenger.LocaleController
import server.BackendServer

/** The language screen lists the app's languages and its translation languages; a picked one is the app's, now and at the next start. */
@RunWith(RobolectricTestRunner::class)
class LanguageSelectTest {

    private fun openLanguages(): LanguageSelectActivity {
        LaunchActivity.getLastFragment().presentFragment(LanguageSelectActivity())
        idle()
        return LaunchActivity.getLastFragment() as LanguageSelectActivity
    }

    @Test
    fun aPickedLanguageChangesTheAppsStringsAndStays() {
        BackendServer.start()
        var app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        var screen = openLanguages()
        waitFor("the translation languages") { screen.fragmentView.texts().containsAll(listOf("English", "Русский", "Deutsch")) }
        assertEquals("Language", screen.actionBar.title)

        screen.fragmentView.tapText("Русский")
        assertEquals("Язык", screen.actionBar.title)
        assertEquals("ru", LocaleController.getLocaleStringIso639())

        // Started anew: a new process, its resources in the device's language, reads the language kept.
        app.pause().stop().destroy()
        LocaleController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val res = RuntimeEnvironment.getApplication().resources
        res.updateConfiguration(Configuration(res.configuration).apply { setLocale(Locale.ENGLISH) }, res.displayMetrics)
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        screen = openLanguages()
        assertEquals("Язык", screen.actionBar.title)
        assertTrue(screen.fragmentView.texts().contains("Русский"))
    }
}
