package com.dalsaLix.ui.tts

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSFileResult
import io.reactivex.Single

/**
 * Turns a text into a speech file: on the device ([DefaultTextToSpeechProvider]) or through the
 * AI service ([OpenAITextToSpeechProvider]).
 */
interface TextToSpeechProvider {
    fun getSpeechFromText(text: String): Single<Result<TTSFileResult>>
}
