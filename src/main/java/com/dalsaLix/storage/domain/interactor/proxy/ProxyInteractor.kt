/*
 * Fetches proxy node lists from the repository and gates the private list on an active session.
 * Without an active user, getPrivateNodes emits one Result.error carrying UNAUTHORIZED instead of
 * calling the repository. The session check runs when the method is called, not when the stream is
 * subscribed.
 */
package com.dalsaLix.storage.domain.interactor.proxy

import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.proxy.ProxyRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Observable

class ProxyInteractor(
    private val repository: ProxyRepository,
    private val schedulersProvider: SchedulersProvider,
    private val sessionInteractor: SessionInteractor
) {

    fun getPrivateNodes(): Observable<*> {
        return if (sessionInteractor.hasActiveUser()){
            // Private nodes subscribe on a new thread, while public nodes use the io scheduler.
            repository.getPrivateNodes().subscribeOn(schedulersProvider.newThread())
        }else{
            Observable.just(Result.error<Any>(ErrorModel(ErrorStatus.UNAUTHORIZED)))
        }
    }

    fun getPublicNodes(): Observable<*> {
        return repository.getPublicNodes().subscribeOn(schedulersProvider.io())
    }

}
