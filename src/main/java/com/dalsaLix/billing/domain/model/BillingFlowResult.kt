/*
 * Outcome of a billing flow: Success pairs a purchase token with its PurchaseData; Error names an
 * error type and a stage, BILLING_FLOW unless given.
 */
package com.dalsaLix.billing.domain.model

sealed class BillingFlowResult {
    data class Success(val purchaseToken: String, private val purchaseData: PurchaseData) : BillingFlowResult()
    data class Error(
        val type: PurchaseErrorType,
        val stage: PurchaseFailureStage = PurchaseFailureStage.BILLING_FLOW,
        val responseCode: Int? = null,
        val subResponseCode: Int? = null,
        val debugMessage: String? = null,
    ) : BillingFlowResult()
}
