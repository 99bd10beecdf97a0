/*
 * Declares text to speech endpoints as Retrofit POST calls wrapped in ApiBaseResponse. The list
 * calls take an empty default body. The two setters return Unit, and the example and speech calls
 * return typed responses.
 */
package com.dalsaLix.storage.data.network.api.own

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
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** Text to speech: the voices and vibes to pick from, the chosen ones, samples, and the speech itself. */
interface TextToSpeechApi {
    /**
     * Both lists come back as lists of typed entries, and the body may be omitted.
     */
    @POST("tts/getVoices")
    fun getVoices(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<List<TTSVoiceResponse>>>

    @POST("tts/getVibes")
    fun getVibes(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<List<TTSVibeResponse>>>

    /**
     * Voice and vibe selection each send their own request type and carry no payload back.
     */
    @POST("tts/setVoice")
    fun setVoice(@Body request: TTSVoiceSelectorRequest): Observable<ApiBaseResponse<Unit>>

    @POST("tts/setVibe")
    fun setVibe(@Body request: TTSVibeSelectorRequest): Observable<ApiBaseResponse<Unit>>

    /**
     * Voice and vibe examples use separate request and response types.
     */
    @POST("tts/getVoiceExample")
    fun getVoiceExample(@Body request: TTSVoiceExampleRequest): Observable<ApiBaseResponse<TTSVoiceExampleResponse>>

    @POST("tts/getVibeExample")
    fun getVibeExample(@Body request: TTSVibeExampleRequest): Observable<ApiBaseResponse<TTSVibeExampleResponse>>

    /**
     * Creates speech from a TTSSpeechRequest and returns a TTSSpeechResponse.
     */
    @POST("tts/createSpeech")
    fun createSpeech(@Body request: TTSSpeechRequest): Observable<ApiBaseResponse<TTSSpeechResponse>>
}
