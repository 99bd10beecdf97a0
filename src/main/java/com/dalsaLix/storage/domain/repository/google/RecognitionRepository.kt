package com.dalsaLix.storage.domain.repository.google

import android.graphics.Bitmap

import io.reactivex.Observable

interface RecognitionRepository {

    /**
     * Voice input is raw bytes plus a language string, while both photo calls take a decoded
     * Bitmap.
     */
    fun getVoiceText(file: ByteArray, language: String): Observable<*>

    fun getPhotoText(file: Bitmap): Observable<*>

    fun getPhotoObjects(file: Bitmap): Observable<*>

}
