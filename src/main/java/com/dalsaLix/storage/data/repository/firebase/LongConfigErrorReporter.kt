/*
 * Handles a failed long config read: logs the throwable through Timber only when StorageGateway
 * logging is on, then passes the key and error to reportOwnFailOnce.
 */
package com.dalsaLix.storage.data.repository.firebase

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber

internal class LongConfigErrorReporter(
    private val repository: RemoteConfigRepositoryImpl,
    private val key: String,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        if (StorageGateway.isLogsEnabled) {
            Timber.e(e, "get value from config error")
        }
        repository.reportOwnFailOnce(key, e)
    }
}
