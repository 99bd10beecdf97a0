/*
 * Hands voice bytes with a language code, or a bitmap, to the recognition repository and moves
 * each subscription onto the scheduler from schedulersProvider.io(). Inputs pass through
 * unchanged, and each return type is whatever the repository declares.
 */
package com.dalsaLix.storage.domain.interactor.google

import android.graphics.Bitmap

import com.dalsaLix.storage.domain.repository.google.RecognitionRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

class RecognitionInteractor(private val recognitionRepository: RecognitionRepository,
                            private val schedulersProvider: SchedulersProvider) {

    fun getVoiceText(voice: ByteArray, langCode: String) =
            recognitionRepository.getVoiceText(voice, langCode)
                    .subscribeOn(schedulersProvider.io())

    fun getPhotoText(photo: Bitmap) =
            recognitionRepository.getPhotoText(photo)
                    .subscribeOn(schedulersProvider.io())

    fun getPhotoObjects(photo: Bitmap) =
            recognitionRepository.getPhotoObjects(photo)
                    .subscribeOn(schedulersProvider.io())

}
