package com.dalsaLix.storage.domain.utils.extensions

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber

/** The calling thread's stack, one frame a line, for debug logs. */
fun getStackTrace(): String = Thread.currentThread().stackTrace.drop(3).joinToString("\n") { "    at $it" }

/** Logs the calling thread's stack when logs are enabled. */
fun printStackTrace() {
    if (StorageGateway.isLogsEnabled) Timber.d(getStackTrace())
}
