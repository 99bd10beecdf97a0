package com.dalsaLix.storage.domain.repository.translate

import io.reactivex.Observable

interface TranslationRepository {

    /**
     * All three strings are required. The result reads only as Any?.
     */
    fun translateSingle(
        sendForm: String,
        translatedMessage: String,
        eseed: String
    ): Observable<*>

    fun getTranslationLanguages(): Observable<*>

    fun translateRealtime(
        sendForm: String,
        title: String,
        translatedMessage: String
    ): Observable<*>

}
