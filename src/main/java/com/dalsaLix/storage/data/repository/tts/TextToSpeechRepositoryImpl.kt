/*
 * Serves text-to-speech vibes, voices, speech synthesis and samples as RxJava Observables of
 * Result, combining the network API with lists and timestamps kept in
 * TextToSpeechPreferenceHelper. The list and current-item getters return the stored list while it
 * is non-empty and the 72-hour check is false. Otherwise they return a stream that decodes the API
 * payload, stores it with a new timestamp, and clears textToSpeechCache when the current item
 * changes. Every network call goes through decodePayloadOrNull. A failed, empty or undecodable
 * response becomes an error from firebaseErrorHandler, while an exception in the stream becomes an
 * error from errorHandler via onErrorReturn.
 */
package com.dalsaLix.storage.data.repository.tts

import com.dalsaLix.storage.data.mapper.tts.mapToDomain
import com.dalsaLix.storage.data.mapper.tts.mapVibesToDomain
import com.dalsaLix.storage.data.mapper.tts.mapVoicesToDomain
import com.dalsaLix.storage.data.network.api.own.TextToSpeechApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.tts.TTSSpeechRequest
import com.dalsaLix.storage.data.network.model.request.tts.TTSVibeExampleRequest
import com.dalsaLix.storage.data.network.model.request.tts.TTSVibeSelectorRequest
import com.dalsaLix.storage.data.network.model.request.tts.TTSVoiceExampleRequest
import com.dalsaLix.storage.data.network.model.request.tts.TTSVoiceSelectorRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSSpeechResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVibeExampleResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVibeResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVoiceExampleResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVoiceResponse
import com.dalsaLix.storage.data.utils.extentions.isHoursAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSSpeech
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVibeExample
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TTSVoiceExample
import com.dalsaLix.storage.domain.repository.tts.TextToSpeechRepository
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import com.dalsaLix.storage.domain.storage.cache.TextToSpeechCache
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import io.reactivex.Observable

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Holds no mutable fields of its own; every cached list and timestamp is read from and written to
 * preferenceHelper, so results depend on what earlier calls stored there.
 */
class TextToSpeechRepositoryImpl(
    private val api: TextToSpeechApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val preferenceHelper: TextToSpeechPreferenceHelper,
    private val textToSpeechCache: TextToSpeechCache
) : TextToSpeechRepository {

    // Decodes the payload of a successful response; decoding failures are logged and give null
    private fun <T> ApiBaseResponse<*>.decodePayloadOrNull(deserializer: DeserializationStrategy<T?>): T? {
        val globalJson = JsonHelper.globalJson
        return try {
            // A response with isSuccess false gives null without reading payload, and a missing
            // payload also gives null. Because the deserializer is nullable, a JSON null payload
            // decodes to null as well.
            if (isSuccess) payload?.let { globalJson.decodeFromJsonElement(deserializer, it) } else null
        } catch (e: Exception) {
            // Any Exception from decoding, such as a shape mismatch, is logged and swallowed, so
            // callers see the same null as for a missing payload.
            timberErr(e)
            null
        }
    }

    override fun getVibes(): Observable<Result<List<TTSVibe>>> {
        val localData = preferenceHelper.vibes
        // Computed once at call time from the stored timestamp; together with a non-empty stored
        // list, it decides below whether serverData is returned at all.
        val isHoursAgo = 72L isHoursAgo preferenceHelper.lastVibesUpdateTime

        val serverData = api.getVibes()
            .map { resp ->
                val model = resp.decodePayloadOrNull(
                    ListSerializer(TTSVibeResponse.serializer()).nullable
                )
                // A null model (failed, empty or undecodable response) skips this block and falls
                // through to the firebaseErrorHandler error.
                model?.mapVibesToDomain()?.let {
                    // The stored list is read again here, at emission time, before it is
                    // overwritten, so the comparison sees the previous current vibe. For example,
                    // stored current A and fresh current B clears the cache, while an empty stored
                    // list on a first fetch never clears it.
                    if (preferenceHelper.vibes.isNotEmpty()) {
                        if (it.firstOrNull(TTSVibe::isCurrent) != preferenceHelper.vibes.firstOrNull(TTSVibe::isCurrent)) {
                            // The same cache key is cleared when the current vibe or the current
                            // voice changes.
                            textToSpeechCache.clear("OPEN_AI")
                        }
                    }
                    // The list is saved before the timestamp, restarting the 72-hour window, so a
                    // later call inside it returns this list without the API.
                    preferenceHelper.vibes = it
                    preferenceHelper.lastVibesUpdateTime = now()
                    return@map Result.success(it)
                }
                Result.error(firebaseErrorHandler.handleError(resp))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

        // For example, two stored vibes with isHoursAgo false give one cached emission; an empty
        // stored list returns serverData whatever the timestamp.
        return if (localData.isNotEmpty() && !isHoursAgo)
            Observable.just(Result.success(localData))
        else serverData
    }

    override fun getCurrentVibe(local: Boolean): Observable<Result<TTSVibe>> {
        val localData = preferenceHelper.vibes

        // Local mode never contacts the API; without a stored current vibe, the Observable
        // completes with no item, so subscribers must handle an empty stream.
        if (local) {
            return localData.firstOrNull(TTSVibe::isCurrent)
                ?.let { Observable.just(Result.success(it)) }
                ?: Observable.empty()
        }
        val isHoursAgo = 72L isHoursAgo preferenceHelper.lastVibesUpdateTime

        val serverData = api.getVibes()
            .map { resp ->
                val model = resp.decodePayloadOrNull(
                    ListSerializer(TTSVibeResponse.serializer()).nullable
                )

                model?.mapVibesToDomain()?.let {
                    if (preferenceHelper.vibes.isNotEmpty()) {
                        if (it.firstOrNull(TTSVibe::isCurrent) != preferenceHelper.vibes.firstOrNull(TTSVibe::isCurrent)) {
                            textToSpeechCache.clear("OPEN_AI")
                        }
                    }
                    preferenceHelper.vibes = it
                    preferenceHelper.lastVibesUpdateTime = now()

                    // Only the current vibe is emitted, but the whole fresh list is stored, so a
                    // following getVibes call can be served from storage.
                    return@map Result.success(it.first(TTSVibe::isCurrent))
                }
                Result.error(firebaseErrorHandler.handleError(resp))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

        return when {
            localData.any(TTSVibe::isCurrent) && !isHoursAgo -> {
                // Here first() runs at call time, outside the stream, so this branch is taken
                // only when the stored list contains a current vibe.
                Observable.just(Result.success(localData.first(TTSVibe::isCurrent)))
            }
            // on error fall back to the locally stored current vibe
            else -> serverData.map {
                // localData was captured before the request, so the fallback uses the list stored
                // at call time. With no current item there, the original error is passed on
                // unchanged.
                if (it is Result.Error) {
                    localData.firstOrNull(TTSVibe::isCurrent)
                        ?.let(Result.Companion::success)
                        ?: Result.error(it.error)
                } else it
            }
        }
    }

    /**
     * Follows the same flow as getVibes, over voices and lastVoicesUpdateTime, each with its own
     * 72-hour window.
     */
    override fun getVoices(): Observable<Result<List<TTSVoice>>> {
        val localData = preferenceHelper.voices
        val isHoursAgo = 72L isHoursAgo preferenceHelper.lastVoicesUpdateTime

        val serverData = api.getVoices()
            .map { resp ->
                val model = resp.decodePayloadOrNull(
                    ListSerializer(TTSVoiceResponse.serializer()).nullable
                )
                model?.mapVoicesToDomain()?.let {
                    if (preferenceHelper.voices.isNotEmpty()) {
                        if (it.firstOrNull(TTSVoice::isCurrent) != preferenceHelper.voices.firstOrNull(TTSVoice::isCurrent)) {
                            textToSpeechCache.clear("OPEN_AI")
                        }
                    }
                    preferenceHelper.voices = it
                    preferenceHelper.lastVoicesUpdateTime = now()
                    return@map Result.success(it)
                }
                Result.error(firebaseErrorHandler.handleError(resp))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

        return if (localData.isNotEmpty() && !isHoursAgo) {
            Observable.just(Result.success(localData))
        } else serverData
    }

    /**
     * Follows the same flow as getCurrentVibe, over voices: local mode reads only storage, and a
     * server error falls back to the stored current voice captured at call time.
     */
    override fun getCurrentVoice(local: Boolean): Observable<Result<TTSVoice>> {
        val localData = preferenceHelper.voices

        if (local) {
            return localData.firstOrNull(TTSVoice::isCurrent)
                ?.let { Observable.just(Result.success(it)) }
                ?: Observable.empty()
        }
        val isHoursAgo = 72L isHoursAgo preferenceHelper.lastVoicesUpdateTime

        val serverData = api.getVoices()
            .map { resp ->
                val model = resp.decodePayloadOrNull(
                    ListSerializer(TTSVoiceResponse.serializer()).nullable
                )

                model?.mapVoicesToDomain()?.let {
                    if (preferenceHelper.voices.isNotEmpty()) {
                        if (it.firstOrNull(TTSVoice::isCurrent) != preferenceHelper.voices.firstOrNull(TTSVoice::isCurrent)) {
                            textToSpeechCache.clear("OPEN_AI")
                        }
                    }
                    preferenceHelper.voices = it
                    preferenceHelper.lastVoicesUpdateTime = now()
                    return@map Result.success(it.first(TTSVoice::isCurrent))
                }

                Result.error(firebaseErrorHandler.handleError(resp))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

        return when {
            localData.any(TTSVoice::isCurrent) && !isHoursAgo ->
                Observable.just(Result.success(localData.first(TTSVoice::isCurrent)))
            // on error fall back to the locally stored current voice
            else -> serverData.map {
                if (it is Result.Error) {
                    localData.firstOrNull(TTSVoice::isCurrent)
                        ?.let(Result.Companion::success)
                        ?: Result.error(it.error)
                } else it
            }
        }
    }

    override fun createSpeech(text: String, format: String?): Observable<Result<TTSSpeech>> {
        // A null format is sent as "opus"; any other value is passed through unchanged.
        return api.createSpeech(TTSSpeechRequest(text = text, format = format ?: "opus"))
            .map { v ->
                val model = v.decodePayloadOrNull(
                    TTSSpeechResponse.serializer().nullable
                ) ?: return@map Result.error(firebaseErrorHandler.handleError(v))
                // mapToDomain runs only on a decoded payload; the elvis return above sends every
                // null result to firebaseErrorHandler instead.
                Result.success(model.mapToDomain())
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }

    /**
     * The example calls have no cached path and touch no stored state; they always return the API
     * stream.
     */
    override fun getVibeExample(type: String): Observable<Result<TTSVibeExample>> =
        api.getVibeExample(TTSVibeExampleRequest(type = type))
            .map { v ->
                val model = v.decodePayloadOrNull(
                    TTSVibeExampleResponse.serializer().nullable
                ) ?: return@map Result.error(firebaseErrorHandler.handleError(v))
                Result.success(model.mapToDomain())
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

    override fun getVoiceExample(type: String): Observable<Result<TTSVoiceExample>> =
        api.getVoiceExample(TTSVoiceExampleRequest(type = type)).map { v ->
            val model = v.decodePayloadOrNull(
                TTSVoiceExampleResponse.serializer().nullable
            ) ?: return@map Result.error(firebaseErrorHandler.handleError(v))
            Result.success(model.mapToDomain())
        }.onErrorReturn { Result.error(errorHandler.handleError(it)) }

    /**
     * The decoded Unit value is discarded; the call counts as success only when
     * decodePayloadOrNull returns non-null, so a successful response with no payload still yields
     * an error from firebaseErrorHandler.
     */
    override fun setVibe(type: String): Observable<Result<Boolean>> =
        api.setVibe(TTSVibeSelectorRequest(type = type))
            .map { v ->
                v.decodePayloadOrNull(
                    Unit.serializer().nullable
                ) ?: return@map Result.error(firebaseErrorHandler.handleError(v))
                Result.success(true)
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

    /**
     * Selecting a voice here neither updates preferenceHelper.voices nor clears the cache. The
     * stored current voice changes only after a later fetch in getVoices or getCurrentVoice.
     */
    override fun setVoice(type: String): Observable<Result<Boolean>> =
        api.setVoice(TTSVoiceSelectorRequest(type = type))
            .map { v ->
                v.decodePayloadOrNull(
                    Unit.serializer().nullable
                ) ?: return@map Result.error(firebaseErrorHandler.handleError(v))
                Result.success(true)
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
}
