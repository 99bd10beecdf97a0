/*
 * Runs the app's Koin-resolved speech provider against the backend replacement. Each test starts
 * from a reset backend and a freshly built LaunchActivity. The first two tests call the provider
 * directly and block on its single result, checking the cache flag, the file's bytes and the error
 * path. The third drives the settings pages for a paid account to pick a voice, then checks that
 * the page and the reopened list both show it.
 */
package com.dalsaLix.ui.tts

import com.dalsaLix.storage.domain.model.Result
import android.view.View
import android.widget.RadioButton
import com.dalsaLix.storage.domain.model.tts.TTSFileResult
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.NotificationsSoundActivity
import org.telegram.ui.back
import org.telegram.ui.find
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** Speech of a message from the AI provider, as the app's Koin gives it, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class TextToSpeechTest {

    /**
     * Assigned in start before every test.
     */
    private lateinit var provider: OpenAITextToSpeechProvider

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        provider = KoinJavaComponent.get(OpenAITextToSpeechProvider::class.java)
    }

    /**
     * Blocks on the provider's single emission; the Result is either a Success carrying the file
     * or an Error.
     */
    private fun speak(text: String): Result<TTSFileResult> = provider.getSpeechFromText(text).blockingGet()

    @Test
    fun speechIsFetchedFromTheBackendOnceAndThenReadFromTheCache() {
        // The cast fails the test unless the call succeeded; the first request for a text is never
        // served from the cache.
        val first = speak("Nice photo!") as Result.Success
        assertFalse(first.data.isCached)
        val bytes = first.data.file.readBytes()
        // A WAV file opens with "RIFF", and its canonical header is 44 bytes long, so any size
        // above 44 means some audio follows the header.
        assertEquals("RIFF", String(bytes, 0, 4))
        assertTrue(bytes.size > 44)

        // the same text again: the file that was fetched, with no new request
        val second = speak("Nice photo!") as Result.Success
        assertTrue(second.data.isCached)
        // The cached answer must be byte for byte the file that was first fetched.
        assertArrayEquals(bytes, second.data.file.readBytes())
    }

    @Test
    fun aTextTheBackendRefusesGivesAnErrorAndNoCachedFile() {
        // A lone space is refused. The second call checks that the failure left no cached file
        // that could be returned as a success.
        assertTrue(speak(" ") is Result.Error)
        // a later request is not answered from an empty file
        assertTrue(speak(" ") is Result.Error)
    }

    /** A paid account picks Echo in Text to voice's Voice list: the page shows it, and so does the list when it opens again. */
    @Test
    fun theChosenVoiceShowsOnItsPages() {
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        // Started after the grant, so the app's premium status is read again and the wait below
        // can see the account as paid.
        ForkPremiumHelper.startCheckingPremiumStatus()
        waitFor("the paid account") { ForkPremiumHelper.isPremium() }
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Features collection")
        LaunchActivity.getLastFragment().fragmentView.tapText("Text to voice")
        val page = LaunchActivity.getLastFragment().fragmentView
        waitFor("the voice") { "Alloy" in page.texts() }
        // Returns the texts of the ToneCell whose RadioButton is checked, or null when none is
        // checked; the !! expects every ToneCell to hold a RadioButton.
        fun View.checked() = find(NotificationsSoundActivity.ToneCell::class.java) { it.find(RadioButton::class.java) { true }!!.isChecked }?.texts()
        page.tapText("Voice")
        val voices = LaunchActivity.getLastFragment().fragmentView
        waitFor("the voices") { voices.checked()?.contains("Alloy") == true }
        voices.tapText("Echo")
        waitFor("Echo chosen") { voices.checked()?.contains("Echo") == true }
        // Returns to the Text to voice page. The same page view is kept, so its texts must update
        // in place: Echo appears and Alloy is gone.
        back()
        waitFor("the page's voice") { "Echo" in page.texts() && "Alloy" !in page.texts() }
        page.tapText("Voice")
        // The list opens again as a new fragment, so a checked Echo shows the choice was kept, not
        // just left over in the old view.
        val again = LaunchActivity.getLastFragment().fragmentView
        waitFor("the list's voice") { again.checked()?.contains("Echo") == true }
    }
}
