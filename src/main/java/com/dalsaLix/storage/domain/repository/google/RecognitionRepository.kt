/*
 * Gets text from voice bytes in a given language, and text or a list of RecognizedImageModel from
 * an Android Bitmap, each as an Observable of Result.
 */
package com.dalsaLix.storage.domain.repository.google

import android.graphics.Bitmap

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.google.RecognizedImageModel
import io.reactivex.Observable

interface RecognitionRepository {

    fun getVoiceText(file: ByteArray, language: String): Observable<Result<String>>

    fun getPhotoText(file: Bitmap): Observable<Result<String>>

    fun getPhotoObjects(file: Bitmap): Observable<Result<List<RecognizedImageModel>>>

}
