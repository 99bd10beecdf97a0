/*
 * Forwards messages to the planted Timber FileLogger tree when logging is enabled, finding that
 * tree lazily.
 */
package com.dalsaLix.storage.data.utils.system

import com.dalsaLix.storage.domain.utils.system.FileLogger
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber

object NetworkRequestsFileLogger {

    private var fileLoggerTree: Timber.Tree? = null

    fun log(level: Int, message: String?) {
        if (!StorageGateway.isLogsEnabled) return

        // Stays null, and the search repeats on each call, while no FileLogger is planted.
        if (fileLoggerTree == null) {
            fileLoggerTree = Timber.forest().firstOrNull { it is FileLogger }
        }

        fileLoggerTree?.log(level, message)
    }

}
