/*
 * Kinds of purchase failure, held in the type field of BillingFlowResult.Error.
 */
package com.dalsaLix.billing.domain.model

enum class PurchaseErrorType {
    CANCELLED,
    ALREADY_OWNED,
    NETWORK_ERROR,
    UNDEFINED,
}
