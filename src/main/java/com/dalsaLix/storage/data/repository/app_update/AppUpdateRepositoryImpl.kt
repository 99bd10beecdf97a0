/*
 * Fetches update information for the running app version from the update API and emits it as a
 * domain Result. A response is mapped to AppUpdate on success, and any error in the stream becomes
 * an error Result through ApiErrorHandler, so subscribers never see onError.
 */
package com.dalsaLix.storage.data.repository.app_update

import com.dalsaLix.storage.data.mapper.app_update.mapToDomain
import com.dalsaLix.storage.data.network.api.app_update.AppUpdateApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.app_update.AppUpdate
import com.dalsaLix.storage.domain.repository.app_update.AppUpdateRepository

import io.reactivex.Observable

class AppUpdateRepositoryImpl(
    private val appUpdateApi: AppUpdateApi,
    private val errorHandler: ApiErrorHandler,
) : AppUpdateRepository {

    override fun checkAppUpdate(currentAppVersion: String): Observable<Result<AppUpdate>> =
        appUpdateApi
            .checkAppUpdate(appVersion = currentAppVersion)
            .map { response -> Result.success(data = response.mapToDomain()) }
            .onErrorReturn { error -> Result.error(error = errorHandler.handleError(error)) }
}
