/*
 * Guards push-token calls with an active-user check and moves each repository call to the IO
 * scheduler. Token rotation and syncing check the session when the method is called, not when it
 * is subscribed. Without an active user they return a single unauthorized error and never touch
 * the repository. Syncing chains a language update after a successful sync. The allowance token,
 * language and anonymous registration calls go straight to the repository without the session
 * check.
 */
package com.dalsaLix.storage.domain.interactor.notification

import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.model.Empty
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.notification.NotificationsRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Observable

class NotificationsInteractor(
    private val notificationsRepository: NotificationsRepository,
    private val schedulersProvider: SchedulersProvider,
    private val sessionInteractor: SessionInteractor
) {

	fun rotatePushToken(oldToken: String, newToken: String): Observable<Result<Empty>> {
		if (sessionInteractor.hasActiveUser()) {
			return notificationsRepository.rotatePushToken(oldToken, newToken)
				.subscribeOn(schedulersProvider.io())
		}
		return Observable.just(Result.error(ErrorModel(ErrorStatus.UNAUTHORIZED)))
	}

	fun syncPushToken(
		token: String,
		languageCode: String,
		accounts: List<String>
	): Observable<Result<*>> {
		if (sessionInteractor.hasActiveUser()) {
			// On success, the result becomes the language update's stream, so languageCode is used
			// only after a successful sync. An error ends the chain with that error, and any other
			// result, such as a loading state, emits nothing.
			return notificationsRepository.syncPushToken(token, accounts).flatMap<Result<*>> {
				when (it) {
					is Result.Success -> setPushNotificationsLanguage(languageCode)
					is Result.Error -> Observable.just(Result.error<Empty>(it.error))
					else -> Observable.empty<Result<*>>()
				}
			}.subscribeOn(schedulersProvider.io())
		}
		return Observable.just<Result<*>>(Result.error<Empty>(ErrorModel(ErrorStatus.UNAUTHORIZED)))
	}

	fun issuePushAllowanceToken(): Observable<Result<String>> =
		notificationsRepository.issuePushAllowanceToken()
			.subscribeOn(schedulersProvider.io())

	fun setPushNotificationsLanguage(languageCode: String): Observable<Result<Empty>> =
		notificationsRepository.setPushNotificationsLanguage(languageCode)
			.subscribeOn(schedulersProvider.io())

	fun registerAnonymousPush(token: String): Observable<Result<Empty>> =
		notificationsRepository.registerAnonymousPush(token)
			.subscribeOn(schedulersProvider.io())
}
