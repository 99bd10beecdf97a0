/*
 * Declares the translation endpoints as Retrofit calls emitting a raw JSON array, which the caller
 * has to parse.
 */
package com.dalsaLix.storage.data.network.api.google

import io.reactivex.Observable
import kotlinx.serialization.json.JsonArray
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The translation service: a plain text, an HTML text, and a keyless fallback; each answers a JSON array. */
interface GoogleTranslateApi {
    /**
     * The text travels as a URL-encoded query parameter, and the key goes in a header.
     */
    @GET("v1/translate")
    fun translate(
        @Header("User-Agent") userAgent: String,
        @Header("X-Goog-API-Key") apiKey: String,
        @Query("query.source_language") sourceLanguage: String,
        @Query("query.target_language") targetLanguage: String,
        @Query("query.text") text: String,
    ): Observable<JsonArray>

    /**
     * The HTML is sent as a prebuilt body, so the caller chooses its content type and encoding.
     */
    @POST("v1/translateHtml")
    fun translateHtml(
        @Header("User-Agent") userAgent: String,
        @Header("X-Goog-API-Key") apiKey: String,
        @Body body: RequestBody,
    ): Observable<JsonArray>

    /**
     * Sends no key header. The client and dt parameters are fixed in the path; the rest are added
     * as query parameters.
     */
    @GET("translate_a/single?client=gtx&dt=t")
    fun fallbackTranslate(
        @Header("User-Agent") userAgent: String,
        @Query("sl") sourceLanguage: String,
        @Query("tl") targetLanguage: String,
        @Query("q") text: String,
    ): Observable<JsonArray>
}
