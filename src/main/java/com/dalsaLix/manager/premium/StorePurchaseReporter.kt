package com.dalsaLix.manager.premium

import com.dalsaLix.billing.domain.model.PurchaseFailureStage
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue

import io.sentry.SentryLevel

import java.util.Locale

import kotlin.text.Regex

/**
 * Reports store billing failures to analytics and Sentry.
 */
internal object StorePurchaseReporter {

    // Masks whatever looks like it could identify a user before a backend message is sent to Sentry.
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Needs at least one digit, so a 24-letter word stays but a 24-character id containing one
     * digit becomes <token>. It runs after EMAIL and before LONG_NUMBER, so whole e-mails and
     * mixed runs are masked first.
     */
    private val LONG_TOKEN = Regex("(?=[A-Za-z0-9._-]*\\d)[A-Za-z0-9._-]{24,}")
    /**
     * Runs of 7 or more digits only, so a six-digit number survives.
     */
    private val LONG_NUMBER = Regex("\\d{7,}")
    private val WHITESPACE = Regex("\\s+")

    fun report(flow: String, productId: String, error: PurchaseResult.Error) {
        val api = error.verificationError
        val stage = error.stage.name.lowercase(Locale.ROOT)
        // The store response code wins; the backend status is used only when no response code is
        // set.
        val responseCode = error.responseCode?.toString() ?: api?.status?.toString()
        val type = error.type.name.lowercase(Locale.ROOT)
        val subResponseCode = error.subResponseCode
        // The first non-null of debug message, backend message and throwable message. Analytics
        // gets this text unchanged, while Sentry extras get only the 200-character debug message
        // and the redacted API message.
        val description = error.debugMessage ?: api?.errorMessage ?: api?.originThrowable?.message

        // Analytics is tracked for every stage, including CLIENT_NOT_READY, before any Sentry
        // filtering.
        AnalyticsManager.trackEvent(
            AnalyticsEvent.StorePurchaseFailed(
                flow = flow,
                productId = productId,
                stage = stage,
                type = type,
                responseCode = responseCode,
                subResponseCode = subResponseCode,
                description = description,
            ),
        )

        // Keys whose value is null are left out, not stored empty.
        val extras = buildMap<String, String> {
            put("flow", flow)
            put("product_id", productId)
            put("stage", stage)
            responseCode?.let { put("error_code", it) }
            error.debugMessage?.let { put("error_description", it.take(200)) }
            putApiReply(api)
        }

        when (error.stage) {
            PurchaseFailureStage.CLIENT_NOT_READY -> Unit // Never launched a flow, nothing to report.

            PurchaseFailureStage.NOT_STARTED -> SentryHelper.captureIssue(
                type = "store_billing_flow_not_started",
                message = "Store purchase could not be launched",
                tags = extras,
                level = SentryLevel.WARNING,
            )

            PurchaseFailureStage.BILLING_FLOW -> reportBillingFlowFailure(flow, error.responseCode, extras)

            PurchaseFailureStage.NOT_MATCHED -> SentryHelper.captureIssue(
                type = "store_purchase_not_matched",
                message = "Play reported a completed purchase that matches no pending product",
                tags = extras,
            )

            // Network failures are retried later, so only the others are reported.
            PurchaseFailureStage.VERIFICATION -> if (!isRetriedLater(flow, api)) {
                SentryHelper.captureIssue(
                    type = "store_purchase_verification_failed",
                    message = "Play charged the purchase but the backend did not confirm it",
                    tags = extras,
                    throwable = api?.originThrowable,
                )
            }
        }
    }

    /**
     * Reports an unacknowledged paid purchase that the backend did not accept on re-send.
     */
    fun reportRecoveryFailure(flow: String, productId: String, error: ErrorModel) {
        // Unlike report, error_code is always present here, taken from the error status.
        val extras = buildMap<String, String> {
            put("flow", flow)
            put("product_id", productId)
            put("error_code", error.status.toString())
            putApiReply(error)
        }
        SentryHelper.captureIssue(
            type = "store_purchase_recovery_failed",
            message = "Unacknowledged paid purchase was not accepted by the backend on re-send",
            tags = extras,
            throwable = error.originThrowable,
        )
    }

    /**
     * Without apiStatus nothing is added, so api_code and api_message are dropped along with it.
     */
    private fun MutableMap<String, String>.putApiReply(api: ErrorModel?) {
        api ?: return
        val code = api.statusName ?: return
        put("api_status", code)
        api.code?.takeIf { it.isNotBlank() }?.let { put("api_code", it.take(200)) }
        // Redaction reads at most the first 1,000 characters and the result is then cut to 200; a
        // message left empty after trimming adds no key.
        api.errorMessage?.let(::redactMessage)?.takeIf { it.isNotEmpty() }
            ?.let { put("api_message", it.take(200)) }
    }

    /** Masks e-mails, long tokens and long numbers in a backend message and collapses whitespace. */
    internal fun redactMessage(message: String): String = message
        .take(1_000)
        .replace(EMAIL, "<email>")
        .replace(LONG_TOKEN, "<token>")
        .replace(LONG_NUMBER, "<number>")
        .replace(WHITESPACE, " ")
        .trim()

    private fun reportBillingFlowFailure(
        flow: String,
        responseCode: Int?,
        extras: Map<String, String>,
    ) {
        // Only BILLING_FLOW failures reach this; the code is matched exactly, and flow names are
        // compared as exact strings.
        when (responseCode) {
            // Expected outcomes (user cancellation, service or network unavailable) and a missing
            // code are not reported.
            null, 1, -1, 2, 12,
            -> Unit

            // An owned subscription is expected; an owned one-time product means its previous
            // purchase was never consumed.
            7 ->
                if (flow != "subscription") {
                    SentryHelper.captureIssue(
                        type = "store_consumable_already_owned",
                        message = "A paid one-time product is still owned, its previous purchase was never consumed",
                        tags = extras,
                        level = SentryLevel.WARNING,
                    )
                }

            else -> SentryHelper.captureIssue(
                type = "store_billing_flow_failed",
                message = "Play billing flow failed",
                tags = extras,
            )
        }
    }

    /**
     * Whether a verification failure is a network issue that will be retried later.
     * Gift purchases are always reported.
     */
    private fun isRetriedLater(flow: String, api: ErrorModel?): Boolean {
        // A null api counts as not retried, so the failure is reported; gift flows are reported
        // even on network issues.
        return flow != "gift" && api?.isNetworkIssue() == true
    }
}
