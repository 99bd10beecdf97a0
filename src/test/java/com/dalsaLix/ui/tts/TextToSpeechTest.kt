package com.dalsaLix.ui.tts

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSFileResult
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
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** Speech of a message from the AI provider, as the app's Koin gives it, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class TextToSpeechTest {

    private lateinit var provider: OpenAITextToSpeechProvider

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        provider = KoinJavaComponent.get(OpenAITextToSpeechProvider::class.java)
    }

    private fun speak(text: String): Result<TTSFileResult> = provider.getSpeechFromText(text).blockingGet()

    @Test
    fun speechIsFetchedFromTheBackendOnceAndThenReadFromTheCache() {
        val first = speak("Nice photo!") as Result.Success
        assertFalse(first.data.isCached)
        val bytes = first.data.file.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        assertTrue(bytes.size > 44)

        // the same text again: the file that was fetched, with no new request
        val second = speak("Nice photo!") as Result.Success
        assertTrue(second.data.isCached)
        assertArrayEquals(bytes, second.data.file.readBytes())
    }

    @Test
    fun aTextTheBackendRefusesGivesAnErrorAndNoCachedFile() {
        assertTrue(speak(" ") is Result.Error)
        // a later request is not answered from an empty file
        assertTrue(speak(" ") is Result.Error)
    }
}
