/*
 * Implements the translation repository with RxJava Observables whose errors are turned into error
 * Results. Language lists come from the recognition API, and realtime text goes to one Google
 * translate endpoint. A single translation first goes to an HTML endpoint with a hand-built JSON
 * body and, on any failure there, falls back to a third endpoint. Translate calls pair a user
 * agent from the randomizer with a key from AppConfiguration.
 */
package com.dalsaLix.storage.data.repository.translate

import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.mapper.translate.mapFallbackTranslationToDomain
import com.dalsaLix.storage.data.mapper.translate.mapHtmlTranslationToDomain
import com.dalsaLix.storage.data.mapper.translate.mapTranslationToDomain
import com.dalsaLix.storage.data.network.api.google.GoogleTranslateApi
import com.dalsaLix.storage.data.network.api.own.RecognitionApi
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.GoogleServicesErrorHandler
import com.dalsaLix.storage.data.network.utils.UserAgentRandomizer
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.translation.Translation
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage
import com.dalsaLix.storage.domain.repository.translate.TranslationRepository
import com.dalsaLix.storage.domain.utils.extensions.wrapAsResult
import io.reactivex.Observable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * firebaseErrorHandler is only used for an unsuccessful languages response. Each onErrorReturn
 * mapper uses errorHandler, and json is used only to encode the HTML request body.
 */
internal class TranslationRepositoryImpl(
    private val recognitionApi: RecognitionApi,
    private val googleTranslateApi: GoogleTranslateApi,
    private val userAgentRandomizer: UserAgentRandomizer,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: GoogleServicesErrorHandler,
    private val json: Json,
) : TranslationRepository {

    companion object {}

    /**
     * Success responses go through the Firebase functions handler, but thrown errors are mapped by
     * the Google services handler instead.
     */
    override fun getTranslationLanguages(): Observable<Result<List<TranslationLanguage>>> =
        recognitionApi
            .getTranslationLanguages()
            .map(TranslationLanguagesSuccessMapper(firebaseErrorHandler))
            .onErrorReturn(TranslationLanguagesErrorMapper(errorHandler))

    /**
     * A null sourceLanguage becomes "auto" both in the request and in the value passed to the
     * domain mapper. Errors that get past wrapAsResult are converted by
     * TranslateRealtimeErrorMapper.
     */
    @Suppress("MagicNumber")
    override fun translateRealtime(text: String, sourceLanguage: String?, targetLanguage: String) =
        googleTranslateApi
            .translate(
                userAgentRandomizer.googleTranslateUserAgent,
                AppConfiguration.Api.googleTranslateApiKey,
                sourceLanguage ?: "auto",
                targetLanguage,
                text,
            )
            .map { it.mapTranslationToDomain(sourceLanguage ?: "auto") }
            .wrapAsResult()
            .onErrorReturn(TranslateRealtimeErrorMapper<Translation>(errorHandler))

    /**
     * If the HTML chain fails at any step, onErrorResumeNext switches to fallbackTranslate with
     * the raw text. That fallback Observable and its user agent are obtained as soon as
     * translateSingle is called, but it is only subscribed after an error.
     */
    @Suppress("MagicNumber")
    override fun translateSingle(text: String, sourceLanguage: String?, targetLanguage: String) =
        Observable.fromCallable {
            // Building the body inside fromCallable turns a serialization exception into onError,
            // so it also leads to the fallback.
            getTranslationRequestBody(text, sourceLanguage ?: "auto", targetLanguage)
        }
            .flatMap {
                googleTranslateApi.translateHtml(
                    userAgentRandomizer.googleTranslateUserAgent,
                    AppConfiguration.Api.googleTranslateHtmlApiKey,
                    it,
                )
            }
            .map { it.mapHtmlTranslationToDomain(sourceLanguage ?: "auto") }
            .onErrorResumeNext(
                googleTranslateApi
                    .fallbackTranslate(
                        userAgent = userAgentRandomizer.googleTranslateUserAgent,
                        sourceLanguage = sourceLanguage ?: "auto",
                        targetLanguage = targetLanguage,
                        text = text,
                    )
                    .map { it.mapFallbackTranslationToDomain() }
            )
            .wrapAsResult()
            .onErrorReturn(TranslateSingleErrorMapper<Translation>(errorHandler))

    /**
     * Builds the HTML endpoint body. For text "hi", source "auto" and target "de", it encodes
     * [[["hi"],"auto","de"],"te_lib"] and sends it as application/json+protobuf.
     */
    private fun getTranslationRequestBody(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
    ): RequestBody {
        val array = JsonArray(
            listOf(
                JsonArray(
                    listOf(
                        JsonArray(listOf(JsonPrimitive(text))),
                        JsonPrimitive(sourceLanguage),
                        JsonPrimitive(targetLanguage),
                    )
                ),
                JsonPrimitive("te_lib"),
            )
        )
        return json.encodeToString(array).toRequestBody("application/json+protobuf".toMediaTypeOrNull())
    }
}
