/*
 * Sends speech and images to the recognition backend and returns each outcome as a Result. Each
 * method builds a request, calls the API, lets mapSuccess with the Firebase handler turn the
 * response body into a Result, and lets handleError with the API handler turn thrown errors into
 * error Results. The two photo methods encode the bitmap the same way, through toBase64Jpeg.
 */
package com.dalsaLix.storage.data.repository.google

import android.graphics.Bitmap
import android.util.Base64
import com.dalsaLix.storage.data.mapper.google.toDomain
import com.dalsaLix.storage.data.network.api.own.RecognitionApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.google.ImageRecognitionRequest
import com.dalsaLix.storage.data.network.model.request.google.VoiceToTextRequest
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.data.utils.extentions.mapSuccess
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.google.RecognizedImageModel
import com.dalsaLix.storage.domain.repository.google.RecognitionRepository
import io.reactivex.Observable
import java.io.ByteArrayOutputStream

/** Voice messages and photos go to the backend as base64; failures end as error Results. */
class RecognitionRepositoryImpl(
    private val recognitionApi: RecognitionApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
) : RecognitionRepository {

    /**
     * NO_WRAP keeps the base64 text on a single line. The language string is passed through
     * unchanged.
     */
    override fun getVoiceText(file: ByteArray, language: String): Observable<Result<String>> =
        recognitionApi.getVoiceText(VoiceToTextRequest(Base64.encodeToString(file, Base64.NO_WRAP), language))
            .mapSuccess(firebaseErrorHandler) { Result.success(it.text) }
            .handleError(errorHandler)

    /**
     * fromCallable defers the JPEG compression until subscription, so an exception thrown while
     * encoding reaches handleError instead of escaping from this call.
     */
    override fun getPhotoText(file: Bitmap): Observable<Result<String>> =
        Observable.fromCallable { ImageRecognitionRequest(file.toBase64Jpeg()) }
            .flatMap { recognitionApi.getPhotoText(it) }
            .mapSuccess(firebaseErrorHandler) { Result.success(it.toDomain()) }
            .handleError(errorHandler)

    /**
     * Same pipeline as getPhotoText, but the response is mapped to a list of recognized items.
     */
    override fun getPhotoObjects(file: Bitmap): Observable<Result<List<RecognizedImageModel>>> =
        Observable.fromCallable { ImageRecognitionRequest(file.toBase64Jpeg()) }
            .flatMap { recognitionApi.getPhotoObjects(it) }
            .mapSuccess(firebaseErrorHandler) { Result.success(it.toDomain()) }
            .handleError(errorHandler)

    private fun Bitmap.toBase64Jpeg(): String {
        val stream = ByteArrayOutputStream()
        // JPEG quality 90 on the 0 to 100 scale that compress takes.
        compress(Bitmap.CompressFormat.JPEG, 90, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
