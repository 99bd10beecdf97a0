/*
 * Fetches public and private nodes separately, each as an untyped Observable.
 */
package com.dalsaLix.storage.domain.repository.proxy

import io.reactivex.Observable

interface ProxyRepository {

    fun getPublicNodes(): Observable<*>

    fun getPrivateNodes(): Observable<*>

}
