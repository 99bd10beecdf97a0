/*
 * Builds Kotlin-sourced LogEvent records, copying app and device fields from a LogContext and
 * stamping the current time; the bundle-load variant delegates to the general builder with a fixed
 * error code.
 */
package com.solrivia.mobile.logger

internal fun kotlinSdkEvent(
    eventName: String,
    error: String? = null,
    ctx: LogContext = LogContext(),
    errorCode: Int? = null,
    message: String? = null,
): LogEvent = LogEvent(
    source = LogSource.KOTLIN,
    event = eventName,
    timestamp = nowMillis(),
    appKey = ctx.appKey,
    bundle = ctx.bundle,
    os = ctx.os,
    osv = ctx.osv,
    ifa = ctx.ifa,
    uniqueId = ctx.uniqueId,
    displayManagerVer = ctx.displayManagerVer,
    appVersion = ctx.appVersion,
    errorCode = errorCode,
    error = error,
    message = message,
)

/**
 * Always sets errorCode 60001 and leaves message null.
 */
internal fun kotlinBundleLoadError(
    eventName: String,
    error: String?,
    ctx: LogContext = LogContext(),
): LogEvent = kotlinSdkEvent(eventName, error, ctx, errorCode = 60001)
