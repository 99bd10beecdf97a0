/*
 * Translates text into a target language, with a nullable source language, and lists the
 * TranslationLanguage options. translateSingle and translateRealtime take the same parameters and
 * return the same Result<Translation> type.
 */
package com.dalsaLix.storage.domain.repository.translate

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.translation.Translation
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage
import io.reactivex.Observable

interface TranslationRepository {
    fun translateSingle(
        text: String,
        sourceLanguage: String?,
        targetLanguage: String
    ): Observable<Result<Translation>>

    fun getTranslationLanguages(): Observable<Result<List<TranslationLanguage>>>

    fun translateRealtime(
        text: String,
        sourceLanguage: String?,
        targetLanguage: String
    ): Observable<Result<Translation>>
}
