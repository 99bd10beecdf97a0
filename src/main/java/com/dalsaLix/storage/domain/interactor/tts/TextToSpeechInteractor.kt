/*
 * Passes text-to-speech requests, such as current voice or vibe, lists, selection, speech creation
 * and examples, straight to the repository and subscribes each on the IO scheduler. Each method
 * returns the repository's Observable of Result without changing it. Unlike the translation
 * interactor, no loading state is emitted first, so callers only see what the repository emits.
 */
package com.dalsaLix.storage.domain.interactor.tts

import com.dalsaLix.storage.domain.repository.tts.TextToSpeechRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSSpeech
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVibeExample
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TTSVoiceExample
import io.reactivex.Observable

class TextToSpeechInteractor(
    private val repository: TextToSpeechRepository,
    private val schedulersProvider: SchedulersProvider
) {

    /**
     * forceCheckSubscription is passed to the repository unchanged; this class does not read it.
     */
    fun getCurrentVoice(forceCheckSubscription: Boolean): Observable<Result<TTSVoice>> {
        return repository.getCurrentVoice(forceCheckSubscription)
            .subscribeOn(schedulersProvider.io())
    }

    fun getCurrentVibe(forceCheckSubscription: Boolean): Observable<Result<TTSVibe>> {
        return repository.getCurrentVibe(forceCheckSubscription)
            .subscribeOn(schedulersProvider.io())
    }

    fun getVoices(): Observable<Result<List<TTSVoice>>> {
        return repository.getVoices()
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * The Boolean result comes from the repository as it is; this method neither checks nor stores
     * the chosen type.
     */
    fun setVoice(type: String): Observable<Result<Boolean>> {
        return repository.setVoice(type)
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * voice defaults to null, and that null is handed to the repository.
     */
    fun createSpeech(text: String, voice: String? = null): Observable<Result<TTSSpeech>> {
        return repository.createSpeech(text, voice)
            .subscribeOn(schedulersProvider.io())
    }

    fun getVibes(): Observable<Result<List<TTSVibe>>> {
        return repository.getVibes()
            .subscribeOn(schedulersProvider.io())
    }

    fun setVibe(type: String): Observable<Result<Boolean>> {
        return repository.setVibe(type)
            .subscribeOn(schedulersProvider.io())
    }

    fun getVoiceExample(type: String): Observable<Result<TTSVoiceExample>> {
        return repository.getVoiceExample(type)
            .subscribeOn(schedulersProvider.io())
    }

    fun getVibeExample(type: String): Observable<Result<TTSVibeExample>> {
        return repository.getVibeExample(type)
            .subscribeOn(schedulersProvider.io())
    }
}
