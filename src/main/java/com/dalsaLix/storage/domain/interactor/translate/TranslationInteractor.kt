/*
 * Wraps the translation repository so that each request becomes an Observable of Result that emits
 * a loading state before any repository result and subscribes on the IO scheduler. Realtime
 * translation picks one of two repository calls by a preference flag. Single translation and the
 * language list go straight to the repository.
 */
package com.dalsaLix.storage.domain.interactor.translate

import android.net.Uri
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.translation.Translation
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage
import com.dalsaLix.storage.domain.repository.translate.TranslationRepository
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.mapSuccess
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable

class TranslationInteractor(
    private val preferenceHelper: PreferenceHelper,
    private val schedulersProvider: SchedulersProvider,
    private val translationRepository: TranslationRepository
) {
    fun translateRealtime(text: String, from: String?, targetLanguage: String): Observable<Result<Translation>> {
        // The preference is read once, when this method is called, not at subscription time, so a
        // later change to the flag has no effect on an Observable already built.
        val translateEndpoint =
            if (preferenceHelper.isNewTranslationApiEnabled) {
                // Wrapping in fromCallable plus flatMap delays the repository's translateRealtime
                // call until subscription, so it runs on the IO scheduler set below.
                Observable.fromCallable { Uri.encode(text) }
                    .flatMap {
                        translationRepository.translateRealtime(text, from, targetLanguage)
                    }
            } else {
                // This branch calls the repository at once, on the caller's thread; only
                // subscription moves to the IO scheduler.
                translationRepository.translateSingle(text, from, targetLanguage)
            }
        // startWith puts Result.loading() ahead of everything the chosen endpoint emits.
        return translateEndpoint
            .mapSuccess { it }
            .startWith(Result.loading())
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * The arguments come in the order text, targetLanguage, from, but the repository takes text,
     * from, targetLanguage; callers must keep this order in mind.
     */
    fun translateSingle(text: String, targetLanguage: String, from: String?): Observable<Result<Translation>> {
        return translationRepository
            .translateSingle(text, from, targetLanguage)
            .startWith(Result.loading())
            .subscribeOn(schedulersProvider.io())
    }

    fun getTranslationLanguages(): Observable<Result<List<TranslationLanguage>>> {
        return translationRepository
            .getTranslationLanguages()
            .startWith(Result.loading())
            .subscribeOn(schedulersProvider.io())
    }
}
