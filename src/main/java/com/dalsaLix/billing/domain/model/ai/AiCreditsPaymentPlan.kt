/*
 * Pairs a credit count with the one-time store product that sells it.
 */
package com.dalsaLix.billing.domain.model.ai

import com.dalsaLix.billing.domain.model.BillingProduct

data class AiCreditsPaymentPlan(
    val creditsCount: Long,
    val storeProduct: BillingProduct.Store.OneTimePurchase,
)
