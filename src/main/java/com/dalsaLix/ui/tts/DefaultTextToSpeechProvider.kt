/*
 * Turns text into a WAV speech file. If the cache holds a non-empty file for the text, that file
 * is returned at once. Otherwise the text's language is detected, a TextToSpeech engine is started
 * for that locale, and the text is synthesized into a new cache file. The outer Single from
 * getSpeechFromText runs on the io scheduler and folds detection and synthesis failures into
 * Result.error. The inner Single from createSpeechFromText runs on the ui scheduler and signals
 * failures as typed exceptions, which proceedWithLocale may retry.
 */
package com.dalsaLix.ui.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.os.bundleOf

import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSFileResult
import com.dalsaLix.storage.domain.storage.cache.TextToSpeechCache
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.extentions.common.removeLinks
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper

import io.reactivex.Single

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.telegram.messenger.LanguageDetector

/**
 * Default implementation of [TextToSpeechProvider] that synthesizes speech into a WAV file using [TextToSpeech]
 *
 * Reuses cached files and retries once on synthesis timeout
 */
internal class DefaultTextToSpeechProvider(
    private val context: Context,
    private val cache: TextToSpeechCache,
    private val schedulersProvider: SchedulersProvider,
) : TextToSpeechProvider {

    // Cyrillic languages that short texts get detected as; such texts are voiced as 'ru' instead
    private val wrongCyrillicLanguageCodes: Set<String> = setOf(
        "be", "bg", "mk",
        "sr", "kk", "ky",
        "tg", "mn",
    )

    /**
     * Detection and synthesis failures reach subscribers through onSuccess as Result.error values,
     * not through onError.
     */
    override fun getSpeechFromText(text: String): Single<Result<TTSFileResult>> = Single.create<Result<TTSFileResult>> { emitter ->

        val builtIn = "BUILT_IN"
        // The lookup key is prefix, text and extension; createSpeechFromText creates its file with
        // the same prefix and text.
        val cacheFile: File? = cache.getFile(builtIn, text, "wav")

        // A zero-length file counts as a miss, so the text is synthesized again.
        if (cacheFile != null && cacheFile.length() > 0L) {
            emitter.onSuccess(Result.success(TTSFileResult(cacheFile, isCached = true)))
            return@create
        }

        // Detection runs on the text without links; if fewer than two characters remain after
        // trimming, such as a message that is only a link, the full text is used.
        var textForDetect = text.removeLinks()
        if (textForDetect.trim().length < 2) textForDetect = text
        LanguageDetector.detectLanguage(
            textForDetect,
            /* finishedCallback = */ LanguageDetector.StringCallback { lang ->
                if (lang == "und") {
                    // An undetermined result ends the request with LanguageDetectionException, and
                    // no engine is started.
                    val exception = LanguageDetectionException()
                    emitter.onSuccess(Result.error(ErrorModel(exception)))
                    return@StringCallback
                }

                val language: String
                // The override applies only below 100 characters: a 40-character text detected as
                // 'bg' is voiced as 'ru', while a 300-character one keeps 'bg'.
                if (textForDetect.length < 100 && wrongCyrillicLanguageCodes.contains(lang)) {
                    val logger = TextToSpeechHelper.textToSpeechLogger
                    if (StorageGateway.isLogsEnabled) {
                        logger.timber.d("${logger.tagPrefix} Wrong cyrillic language detected, using 'ru' instead, | language: $lang")
                    }
                    language = "ru"
                } else {
                    language = lang
                    val logger = TextToSpeechHelper.textToSpeechLogger
                    if (StorageGateway.isLogsEnabled) {
                        logger.timber.d("${logger.tagPrefix} Detected language | language: $language")
                    }
                }

                // The result is forwarded only while the outer emitter is not disposed, and an
                // error left after the retry becomes Result.error. The subscription is registered
                // with TextToSpeech Helper.subscriptions through autoDispose.
                proceedWithLocale(language, prefix = builtIn, text)
                    .observeOn(schedulersProvider.ui())
                    .subscribe(
                        { result ->
                            if (!emitter.isDisposed) emitter.onSuccess(result)
                        },
                        { ex ->
                            if (!emitter.isDisposed) emitter.onSuccess(Result.error(ErrorModel(ex)))
                        },
                    )
                    .autoDispose(TextToSpeechHelper.subscriptions)
            },
            /* failedCallback = */ LanguageDetector.ExceptionCallback { exception ->
                emitter.onSuccess(Result.error(ErrorModel(exception)))
            },
            /* profanityCheck = */ false,
            /* minimumProbability = */ 0.3f,
        )
    }.subscribeOn(schedulersProvider.io())

    /**
     * Each resubscription runs the body of createSpeechFromText again, so a retry builds a new
     * engine and cache file instead of reusing the failed ones.
     */
    private fun proceedWithLocale(language: String, prefix: String, text: String): Single<Result<TTSFileResult>> =
        createSpeechFromText(language, prefix, text)
            .retryAdvanced(
                retryCount = 1,
                delay = 1L,
                TimeUnit.SECONDS,
                schedulersProvider.ui(),
                type = TTSTimeoutException::class.java,
            )

    /**
     * Each subscription creates one engine. Init failure, an unsupported language, a failed
     * synthesis start, onDone and onError all shut that engine down.
     */
    private fun createSpeechFromText(
        language: String,
        prefix: String,
        text: String,
    ): Single<Result<TTSFileResult>> = Single.create<Result<TTSFileResult>> { emitter ->

        var tts: TextToSpeech? = null
        // The detected language code is used without a country, for example Locale("ru").
        val locale = Locale(language)

        // The callback reaches the engine through the captured var tts. The failure branch uses a
        // safe call because tts may still be null there, while the success path requires it to be
        // set.
        tts = TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
                emitter.onError(TTSInitializationException(status))
                tts?.shutdown()
                return@TextToSpeech
            }

            val textToSpeech = requireNotNull(tts)
            val languageResult = textToSpeech.setLanguage(locale)
            // Only missing data and unsupported language fail here. Other setLanguage results,
            // such as a match on language only, go on to synthesis.
            if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                emitter.onError(LanguageNotSupportedException(language))
                textToSpeech.shutdown()
                return@TextToSpeech
            }

            // The file is created before synthesis, and a finished write makes it a cache hit for
            // the next call with the same text.
            val file = cache.createFile(prefix, text, "wav")
            val params = bundleOf(
                TextToSpeech.Engine.KEY_PARAM_VOLUME to 1f,
            )

            // Set the unique ID for the utterance
            val utteranceId = generateUuid()

            // Listen to TTS progress to know when the file is fully written
            textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String) {}

                // Success is reported only here, once the engine has finished writing the file,
                // and the engine is shut down even when the emitter is already disposed.
                override fun onDone(id: String) {
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(Result.success(TTSFileResult(file, isCached = false)))
                    }
                    textToSpeech.shutdown()
                }

                // The single-argument overload is routed to the two-argument one with the generic
                // ERROR code.
                override fun onError(id: String) {
                    onError(id, errorCode = TextToSpeech.ERROR)
                }

                // The engine is shut down before emitting. ERROR_NETWORK_TIMEOUT becomes
                // TTSTimeoutException, the type that proceedWithLocale passes to retryAdvanced.
                override fun onError(id: String, errorCode: Int) {
                    textToSpeech.shutdown()
                    if (!emitter.isDisposed) {
                        emitter.onError(
                            when (errorCode) {
                                TextToSpeech.ERROR_NETWORK_TIMEOUT -> {
                                    TTSTimeoutException()
                                }

                                else -> when {
                                    // If the limit were 4000, a 4000-character text would give
                                    // SpeechLimitLengthExceededException(4000), while a
                                    // 3999-character one would give SpeechSynthesisException.
                                    text.length >= TextToSpeech.getMaxSpeechInputLength() -> {
                                        SpeechLimitLengthExceededException(TextToSpeech.getMaxSpeechInputLength())
                                    }

                                    else -> {
                                        SpeechSynthesisException("code=$errorCode")
                                    }
                                }
                            },
                        )
                    }
                }
            })

            // Start synthesis from text
            val synthStatus =
                textToSpeech.synthesizeToFile(text, params, file, utteranceId)
            // A non-SUCCESS return means the request was not queued, so no listener callback
            // follows and the error is emitted here using the same length check.
            if (synthStatus != TextToSpeech.SUCCESS) {
                textToSpeech.shutdown()

                val ex =
                    if (text.length >= TextToSpeech.getMaxSpeechInputLength()) {
                        SpeechLimitLengthExceededException(TextToSpeech.getMaxSpeechInputLength())
                    } else {
                        SpeechSynthesisException("start synth failed")
                    }
                emitter.onError(ex)
            }
        }
    }.subscribeOn(schedulersProvider.ui())
}
