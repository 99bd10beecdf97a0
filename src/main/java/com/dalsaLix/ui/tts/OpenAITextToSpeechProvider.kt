/*
 * Produces speech audio and sample clips for voices and vibes as cached ogg files, as a
 * TextToSpeechProvider. Each public method first looks in TextToSpeechCache for a non-empty file
 * and returns it at once. Otherwise it asks TextToSpeechInteractor for a URL, creates the cache
 * file and streams the URL into it through the private download helper. Results come wrapped in
 * Result, and download failures become Result.error through ApiErrorHandler. All work waits until
 * subscription, and downloads run on the io scheduler.
 */
package com.dalsaLix.ui.tts

import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.TTSErrorStatus
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.tts.TextToSpeechInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSFileResult
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.storage.cache.TextToSpeechCache
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

class OpenAITextToSpeechProvider(
    private val cache: TextToSpeechCache,
    private val okHttpClient: OkHttpClient,
    private val errorHandler: ApiErrorHandler,
    private val resourceManager: ResourceManager,
    private val telegramGateway: TelegramGateway,
    private val ttsInteractor: TextToSpeechInteractor,
    private val schedulers: SchedulersProvider,
) : TextToSpeechProvider {

    /**
     * Returns the sample clip for a vibe spoken by the currently selected voice. The cache key
     * joins vibe name, voice type and current language, so each combination is fetched only once.
     */
    fun getVibeExample(vibe: TTSVibe): Single<Result<File>> {
        return Single.defer {
            // Result variants other than Success and Error map to Single.never, so the returned
            // Single then never emits.
            ttsInteractor.getCurrentVoice(true).firstOrError().flatMap<Result<File>> { result ->
                when (result) {
                    is Result.Success -> {
                        val voice = result.data
                        // A null voice puts the text null into the name, so all such requests
                        // share one entry per vibe and language.
                        val fileName = "OPEN_AI_example_vibe_${vibe.name}_${voice?.type}_${telegramGateway.currentLanguage}.ogg"
                        val exampleVibeFile = cache.getFile(fileName)

                        // A zero-length file counts as missing, which covers a file left empty by
                        // an interrupted download.
                        if (exampleVibeFile != null && exampleVibeFile.length() > 0) {
                            Single.just(Result.success(exampleVibeFile))
                        } else {
                            ttsInteractor.getVibeExample(vibe.type).firstOrError().flatMap {
                                when (it) {
                                    is Result.Success -> {
                                        // If a Success carries no data, the non-null assertion
                                        // throws and the Single fails with that exception rather
                                        // than emitting Result.error.
                                        val url = it.data!!.url
                                        // The file exists before any bytes arrive. If the download
                                        // fails it is left empty or deleted, and the length check
                                        // above ignores it on the next call.
                                        val outFile = cache.createFile(fileName)
                                        download(url, outFile)
                                            .map<Result<File>> { Result.success(outFile) }
                                            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
                                    }
                                    is Result.Error -> Single.just(Result.error(it.error))
                                    else -> Single.never()
                                }
                            }
                        }
                    }
                    is Result.Error -> Single.just(Result.error(result.error))
                    else -> Single.never()
                }
            }
        }
    }

    /**
     * Same flow as getVibeExample with the roles swapped: the clip is for the given voice, and the
     * cache key uses the current vibe's name.
     */
    fun getVoiceExample(voice: TTSVoice): Single<Result<File>> {
        return Single.defer {
            ttsInteractor.getCurrentVibe(true).firstOrError().flatMap<Result<File>> { result ->
                when (result) {
                    is Result.Success -> {
                        val vibe = result.data
                        val fileName = "OPEN_AI_example_voice_${vibe?.name}_${voice.type}_${telegramGateway.currentLanguage}.ogg"
                        val exampleVibeFile = cache.getFile(fileName)

                        if (exampleVibeFile != null && exampleVibeFile.length() > 0) {
                            Single.just(Result.success(exampleVibeFile))
                        } else {
                            ttsInteractor.getVoiceExample(voice.type).firstOrError().flatMap {
                                when (it) {
                                    is Result.Success -> {
                                        val url = it.data!!.url
                                        // As in getVibeExample, the file exists before the
                                        // transfer, so a failed download leaves it empty or
                                        // deleted and the length check skips it next time.
                                        val outFile = cache.createFile(fileName)
                                        download(url, outFile)
                                            .map<Result<File>> { Result.success(outFile) }
                                            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
                                    }
                                    is Result.Error -> Single.just(Result.error(it.error))
                                    else -> Single.never()
                                }
                            }
                        }
                    }
                    is Result.Error -> Single.just(Result.error(result.error))
                    else -> Single.never()
                }
            }
        }
    }

    /**
     * The cache is keyed by the full text, so identical text reuses one file.
     */
    override fun getSpeechFromText(text: String): Single<Result<TTSFileResult>> {
        return Single.defer {
            val fileDto = cache.getFile(type = "OPEN_AI", corpus = text, extension = "ogg")?.takeIf { it.length() > 0 }

            if (fileDto != null) {
                // Cached hits are flagged with isCached = true, while fresh downloads get
                // false.
                return@defer Single.just(Result.success(TTSFileResult(fileDto, isCached = true)))
            }

            // Temporary service failures and speech still in progress are retried
            val fileSingle = ttsInteractor.createSpeech(text)
                .flatMap {
                    // Retryable errors become ServiceFailureError so that retryAdvanced, filtered
                    // to that type, acts on them. Other errors pass on as values and end the
                    // stream at firstOrError. Other Result variants emit nothing.
                    when (it) {
                        is Result.Success -> Observable.just(it)
                        is Result.Error -> {
                            when (it.error.status) {
                                ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE,
                                TTSErrorStatus.ERR_TTS_IN_PROGRESS
                                -> Observable.error(ServiceFailureError(it.error.getMessage(resourceManager)))
                                else -> Observable.just(it)
                            }
                        }
                        else -> Observable.empty()
                    }
                }.retryAdvanced(
                    count = 6,
                    delay = 5,
                    timeUnit = TimeUnit.SECONDS,
                    scheduler = schedulers.computation(),
                    ofType = ServiceFailureError::class.java,
                )
                .firstOrError()
                .flatMap {
                    // A ServiceFailureError that retryAdvanced does not absorb reaches the
                    // subscriber as an error rather than a Result.error. A stream that completes
                    // with no item makes firstOrError fail with NoSuchElementException.
                    when (it) {
                        is Result.Success -> {
                            val url = it.data!!.url
                            val outFile = cache.createFile(type = "OPEN_AI", corpus = text, extension = "ogg")
                            // Only failures inside download are turned into Result.error at this
                            // step.
                            download(url, outFile)
                                .map<Result<TTSFileResult>> { Result.success(TTSFileResult(outFile, false)) }
                                .onErrorReturn { Result.error(errorHandler.handleError(it)) }
                        }
                        is Result.Error -> Single.just(Result.error(it.error))
                        else -> Single.never()
                    }
                }

            fileSingle
        }
    }

    /**
     * Streams the response body into outFile with a blocking OkHttp call and emits the number of
     * bytes copied. Callers ignore that count and emit the file itself. subscribeOn(io) runs the
     * blocking call on the io scheduler instead of the subscriber's thread.
     */
    private fun download(url: String, outFile: File): Single<Long> {
        return Single.fromCallable {
            val request = Request.Builder().url(url).build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-successful response becomes a retrofit HttpException that carries the
                    // status code for the callers' errorHandler. A missing error body is replaced
                    // by an empty one.
                    throw HttpException(Response.error<Any>(response.code, response.body ?: "".toResponseBody()))
                }

                val body = response.body ?: throw RuntimeException("Empty body")
                try {
                    body.byteStream().use { input ->
                        outFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    // A partly written file is deleted so the cache does not keep truncated audio.
                    // The exception is then rethrown so the Single fails.
                    outFile.delete()
                    throw e
                }
            }
        }.subscribeOn(schedulers.io())
    }

    /**
     * The class is private, so only the errors built in getSpeechFromText's flatMap match the type
     * filter given to retryAdvanced.
     */
    private class ServiceFailureError(message: String): Throwable(message)
}
