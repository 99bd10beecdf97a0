/*
 * Sends own-ad tracking results to Sentry as warning-level issues, but only when the result is an
 * error that the backend itself rejected. The placement overload turns a nullable placement into a
 * lowercase "placement" tag and delegates to the map overload, which adds the error status and a
 * trimmed message.
 */
package com.dalsaLix.manager.ads.own

import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.utils.debug.SentryHelper

import io.sentry.SentryLevel

import java.util.Locale

internal object OwnAdTrackingIssues {
    fun reportIfRejected(type: String, result: Result<*>, placement: AdPlacement?) {
        reportIfRejected(
            type = type,
            result = result,
            tags = placement
                ?.let { mapOf("placement" to it.name.lowercase(Locale.ROOT)) }
                .orEmpty()
        )
    }

    fun reportIfRejected(type: String, result: Result<*>, tags: Map<String, String>) {
        val error = result.backendRejectionOrNull() ?: return
        SentryHelper.captureIssue(
            type = type,
            message = "Own ad tracking call rejected by backend",
            tags = buildMap {
                // Caller tags are added first, so a caller tag named error_status or error_message
                // is overwritten.
                putAll(tags)
                put("error_status", error.status.analyticsName())
                // A blank message is omitted; any other message is cut to its first 100
                // characters.
                error.errorMessage
                    ?.takeIf { it.isNotBlank() }
                    ?.let { put("error_message", it.take(100)) }
            },
            level = SentryLevel.WARNING
        )
    }

    /**
     * Only a Result.Error with no originThrowable and a status classified as BACKEND counts;
     * successes, errors raised locally and other error classes yield null, and nothing is
     * reported.
     */
    private fun Result<*>.backendRejectionOrNull(): ErrorModel? =
        (this as? Result.Error<*>)
            ?.error
            ?.takeIf { error ->
                error.originThrowable == null &&
                    AdErrorClassifier.forOwn(error.status) == AdErrorClass.BACKEND
            }
}
