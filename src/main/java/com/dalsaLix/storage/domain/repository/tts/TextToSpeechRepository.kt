/*
 * Creates a TTSSpeech from text with an optional format. Voices and vibes are handled by matching
 * sets of calls: list all, read the current one, set one by a type string, and fetch an example by
 * type. Every call returns an Observable of Result.
 */
package com.dalsaLix.storage.domain.repository.tts

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSSpeech
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVibeExample
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TTSVoiceExample
import io.reactivex.Observable

interface TextToSpeechRepository {

    fun createSpeech(text: String, format: String?): Observable<Result<TTSSpeech>>

    fun getVoices(): Observable<Result<List<TTSVoice>>>

    /**
     * getCurrentVoice and getCurrentVibe both take a Boolean named local.
     */
    fun getCurrentVoice(local: Boolean): Observable<Result<TTSVoice>>

    /**
     * setVoice and setVibe answer with a Boolean, not the item that was chosen.
     */
    fun setVoice(type: String): Observable<Result<Boolean>>

    fun getVoiceExample(type: String): Observable<Result<TTSVoiceExample>>

    fun getVibes(): Observable<Result<List<TTSVibe>>>

    fun getCurrentVibe(local: Boolean): Observable<Result<TTSVibe>>

    fun setVibe(type: String): Observable<Result<Boolean>>

    fun getVibeExample(type: String): Observable<Result<TTSVibeExample>>

}
