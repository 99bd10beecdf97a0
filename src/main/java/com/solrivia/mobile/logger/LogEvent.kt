package com.solrivia.mobile.logger

import kotlinx.serialization.Serializable

/** The identity of the app and device that each log event carries. */
@Serializable
data class LogContext(
    val appKey: String? = null,
    val bundle: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val ifa: String? = null,
    val uniqueId: String? = null,
    val displayManagerVer: String? = null,
    val appVersion: String? = null,
)

/** One event of the SDK's log. */
@Serializable
data class LogEvent(
    val source: LogSource,
    val event: String,
    val timestamp: Long,
    val appKey: String? = null,
    val bundle: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val ifa: String? = null,
    val uniqueId: String? = null,
    val displayManagerVer: String? = null,
    val appVersion: String? = null,
    val errorCode: Int? = null,
    val error: String? = null,
    val message: String? = null,
)

/** Where log events go. */
fun interface LogService {
    fun send(event: LogEvent)
}

internal fun nowMillis(): Long = System.currentTimeMillis()
