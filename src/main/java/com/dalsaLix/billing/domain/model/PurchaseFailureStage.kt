/*
 * Stages where a purchase can fail, held in BillingFlowResult.Error.stage.
 */
package com.dalsaLix.billing.domain.model

enum class PurchaseFailureStage {
    CLIENT_NOT_READY,
    NOT_STARTED,
    BILLING_FLOW,
    NOT_MATCHED,
    VERIFICATION,
}
