/*
 * Obtains Google Play Integrity standard tokens for a request hash. A token provider is prepared
 * once, cached in tokenProvider and reused by requestToken. If minting from the cached provider
 * fails, the provider is prepared again once. prepareLock serialises preparation so that
 * concurrent callers end up sharing one provider. Failures go to Sentry through reportFailure,
 * which limits device-level reports to one a day via a stored timestamp, and request failures to
 * one per distinct stage, reason and error code per process. Every call blocks on Tasks.await,
 * which throws on the main thread, so callers need a background thread.
 */
package com.dalsaLix.gateway.impl

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import com.google.firebase.FirebaseApp
import com.dalsaLix.fork.extensions.isGooglePlayEdition
import com.dalsaLix.fork.extensions.isReleaseBuild
import com.dalsaLix.storage.domain.gateway.PlayIntegrityGateway
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

class PlayIntegrityGatewayImpl(
    private val context: Context,
    private val preferenceHelper: PreferenceHelper,
) : PlayIntegrityGateway {

    /**
     * Holds the last prepared provider; it is null before the first preparation and after a failed
     * one.
     */
    private val tokenProvider = AtomicReference<StandardIntegrityTokenProvider?>(null)
    /**
     * Keys of request failures already sent in this process; Set.add returns false for a repeat,
     * which suppresses the report.
     */
    private val reportedRequestFailures = ConcurrentHashMap.newKeySet<String>()
    private val prepareLock = ReentrantLock()

    /**
     * The forced debug flag enables Play Integrity on any build; otherwise only release builds of
     * the Google Play edition are supported.
     */
    override fun isSupported(): Boolean {
        return preferenceHelper.isForcePlayIntegrityDebug ||
                (isGooglePlayEdition() && isReleaseBuild())
    }

    override fun prepare(): Boolean {
        if (!isSupported()) return false
        // Passing null as provider accepts any cached provider as is, so a repeated call does not
        // prepare again.
        return preparedProvider(isRequest = false, provider = null) != null
    }

    override fun requestToken(requestHash: String): String? {
        if (!isSupported()) return null

        val cached = tokenProvider.get()
        if (cached != null) {
            // A failure with the cached provider is not reported; it falls through to a fresh
            // preparation.
            mintToken(cached, requestHash, false)?.let { return it }
        }

        // Passing the provider that just failed makes preparedProvider replace it, unless another
        // thread has already swapped in a new one.
        val provider = preparedProvider(isRequest = true, provider = cached) ?: return null
        return mintToken(provider, requestHash, true)
    }

    override fun onDisabled(reason: String) {
        // Reasons starting with "debug_" never reach Sentry; all others share the once-a-day limit
        // with device-level prepare failures.
        if (!reason.startsWith("debug_") && isDeviceIssueReportDue()) {
            val attestation = preferenceHelper.hardwareAttestationStatus
                .name.lowercase(Locale.ROOT)
            SentryHelper.captureIssue(
                type = "play_integrity_disabled_by_server",
                message = "The gateway turned Play Integrity down, it stays off " +
                        "until the next app start",
                tags = mapOf(
                    "reason" to reason,
                    "attestation" to attestation,
                )
            )
        }
    }

    private fun preparedProvider(
        isRequest: Boolean,
        provider: StandardIntegrityTokenProvider?,
    ): StandardIntegrityTokenProvider? = prepareLock.withLock {
        val current = tokenProvider.get()
        // Another thread may have prepared a provider while this one waited for the lock. It is
        // reused unless it is the very provider the caller saw fail.
        if (current != null && current !== provider) return@withLock current

        try {
            // Firebase's gcmSenderId, parsed as a Long, serves as the cloud project number; a
            // missing or non-numeric value gives null.
            val projectNumber = cloudProjectNumber()
            if (projectNumber == null) {
                if (StorageGateway.isLogsEnabled) {
                    Timber.e("[PlayIntegrity] cloud project number unavailable")
                }
                reportFailure(isRequest, "prepare", null, "no_cloud_project_number")
                return@withLock null
            }

            val request = PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(projectNumber)
                .build()
            val manager = IntegrityManagerFactory.createStandard(context)
            // Waits up to 12 seconds; a timeout throws and is handled by the catch like any other
            // failure.
            Tasks.await(manager.prepareIntegrityToken(request), 12, TimeUnit.SECONDS)
                .also {
                    tokenProvider.set(it)
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("[PlayIntegrity] token provider prepared")
                    }
                }
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled) {
                Timber.e(e, "[PlayIntegrity] prepare failed")
            }
            // Clearing the cache makes the next call prepare again.
            tokenProvider.set(null)
            reportFailure(isRequest, "prepare", e)
            null
        }
    }

    private fun mintToken(
        provider: StandardIntegrityTokenProvider,
        requestHash: String,
        reportOnFailure: Boolean,
    ): String? = try {
        val tokenRequest = StandardIntegrityTokenRequest.builder()
            .setRequestHash(requestHash)
            .build()
        // Limited to 8 seconds; any exception, timeouts included, yields null.
        Tasks.await(provider.request(tokenRequest), 8, TimeUnit.SECONDS).token()
    } catch (e: Exception) {
        if (StorageGateway.isLogsEnabled) {
            Timber.e(e, "[PlayIntegrity] token request failed")
        }
        if (reportOnFailure) {
            reportFailure(true, "request", e)
        }
        null
    }

    private fun cloudProjectNumber(): Long? =
        FirebaseApp.getInstance().options.gcmSenderId?.toLongOrNull()

    private fun reportFailure(
        isRequest: Boolean,
        stage: String,
        error: Exception?,
        reason: String? = null,
    ) {
        // Tasks.await wraps task failures in ExecutionException, so the cause is unwrapped to
        // reach the Play Integrity error code.
        val unwrapped: Throwable? = if (error is ExecutionException) error.cause ?: error else error
        // Interrupted waits are not reported.
        if (unwrapped is InterruptedException) return

        val integrityCode = (unwrapped as? StandardIntegrityException)?.errorCode
        // -3: network error, only left as a breadcrumb
        if (integrityCode == -3) {
            SentryHelper.addBreadcrumb("play_integrity_network_error stage=$stage")
            return
        }
        // An explicit reason such as "no_cloud_project_number" wins; otherwise the exception's
        // simple name, such as "TimeoutException", is used, and "unknown" when there is no error.
        val reasonType = reason ?: unwrapped?.javaClass?.simpleName ?: "unknown"
        val due = if (isRequest) {
            // A prepare timeout reached from requestToken gives the key
            // "prepare|TimeoutException|null", so only its first occurrence is reported.
            reportedRequestFailures.add("$stage|$reasonType|$integrityCode")
        } else {
            // Failures from prepare() share the daily limit stored in preferences, so they survive
            // restarts.
            isDeviceIssueReportDue()
        }
        if (!due) return

        SentryHelper.captureIssue(
            type = if (isRequest) {
                "play_integrity_token_failed"
            } else {
                "play_integrity_prepare_failed"
            },
            message = if (isRequest) {
                "Play Integrity token for a rewarded request failed; " +
                        "a device that cannot attest usually loses the reward"
            } else {
                "Play Integrity provider could not be prepared, " +
                        "rewards go through the server webhook"
            },
            tags = mutableMapOf<String, String>().apply {
                put("stage", stage)
                put("reason", reasonType)
                integrityCode?.let { put("integrity_error_code", it.toString()) }
                put("attestation", preferenceHelper.hardwareAttestationStatus
                    .name.lowercase(Locale.ROOT))
                put("forced", preferenceHelper.isForcePlayIntegrityDebug.toString())
            },
            throwable = unwrapped,
            level = if (isRequest) SentryLevel.ERROR else SentryLevel.WARNING,
        )
    }

    /**
     * Synchronized so that two threads cannot both see a report as due and both send it.
     */
    @Synchronized
    private fun isDeviceIssueReportDue(): Boolean {
        val now = System.currentTimeMillis()
        // With the last report at time T, a call at T+23h returns false and a call at T+25h
        // returns true. abs also treats a stored time up to a day ahead of the current clock as
        // recent.
        if (abs(now - preferenceHelper.playIntegrityIssueReportTime) < TimeUnit.DAYS.toMillis(1)) {
            return false
        }
        preferenceHelper.playIntegrityIssueReportTime = now
        return true
    }
}
