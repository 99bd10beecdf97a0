/*
 * Represents a purchase outcome as either a singleton success or a detailed error.
 */
package com.dalsaLix.billing.domain.model

import com.dalsaLix.storage.data.network.model.error.ErrorModel

sealed class PurchaseResult {
    object Success : PurchaseResult()

    /**
     * Only type is required; stage defaults to BILLING_FLOW, and every other field defaults to
     * null.
     */
    data class Error(
        val type: PurchaseErrorType,
        val stage: PurchaseFailureStage = PurchaseFailureStage.BILLING_FLOW,
        val responseCode: Int? = null,
        val subResponseCode: Int? = null,
        val debugMessage: String? = null,
        val verificationError: ErrorModel? = null
    ) : PurchaseResult()
}
