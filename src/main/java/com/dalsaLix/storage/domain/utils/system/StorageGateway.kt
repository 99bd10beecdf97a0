package com.dalsaLix.storage.domain.utils.system

/**
 * Switches for the storage layer that the app sets at start.
 */
object StorageGateway {
    @get:JvmName("logsEnabled")
    @JvmStatic
    var isLogsEnabled: Boolean = false

    fun isLogsEnabled(): Boolean = isLogsEnabled
}
