/*
 * Declares recognition and translation-language endpoints as Retrofit POST calls. Each result is
 * wrapped in ApiBaseResponse with its own response type.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.google.ImageRecognitionRequest
import com.dalsaLix.storage.data.network.model.request.google.VoiceToTextRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.google.ImageToObjectsResponse
import com.dalsaLix.storage.data.network.model.response.google.ImageToTextResponse
import com.dalsaLix.storage.data.network.model.response.google.VoiceToTextResponse
import com.dalsaLix.storage.data.network.model.response.translate.TranslationLanguagesResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** Speech and image recognition, and the languages the translator serves. */
interface RecognitionApi {
    /**
     * Sends audio in a VoiceToTextRequest and receives the transcribed text.
     */
    @POST("recognition/voiceToText")
    fun getVoiceText(@Body request: VoiceToTextRequest): Observable<ApiBaseResponse<VoiceToTextResponse>>

    /**
     * imageToText and imageToObjects take the same ImageRecognitionRequest and differ only in path
     * and response type.
     */
    @POST("recognition/imageToText")
    fun getPhotoText(@Body request: ImageRecognitionRequest): Observable<ApiBaseResponse<ImageToTextResponse>>

    @POST("recognition/imageToObjects")
    fun getPhotoObjects(@Body request: ImageRecognitionRequest): Observable<ApiBaseResponse<ImageToObjectsResponse>>

    /**
     * Needs no input. The body defaults to an empty JSON object.
     */
    @POST("translation/getLanguages")
    fun getTranslationLanguages(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<TranslationLanguagesResponse>>
}
