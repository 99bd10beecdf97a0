/*
 * Checks a version string for an app update and returns an untyped Observable.
 */
package com.dalsaLix.storage.domain.repository.app_update

import io.reactivex.Observable

interface AppUpdateRepository {

    fun checkAppUpdate(version: String): Observable<*>

}
