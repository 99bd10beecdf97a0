package com.dalsaLix.storage.domain.repository.tts

import io.reactivex.Observable

interface TextToSpeechRepository {

    fun createSpeech(sendForm: String, eseed: String?): Observable<*>

    fun getVoices(): Observable<*>

    /**
     * getCurrentVoice and getCurrentVibe both take a Boolean named fileId.
     */
    fun getCurrentVoice(fileId: Boolean): Observable<*>

    /**
     * Voice and vibe each have a matching set, get and example call taking a single String.
     */
    fun setVoice(sendForm: String): Observable<*>

    fun getVoiceExample(sendForm: String): Observable<*>

    fun getVibes(): Observable<*>

    fun getCurrentVibe(fileId: Boolean): Observable<*>

    fun setVibe(sendForm: String): Observable<*>

    fun getVibeExample(sendForm: String): Observable<*>

}
