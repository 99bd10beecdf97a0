/*
 * Pairs a product identifier with a credit count; as a plain class, instances compare by
 * reference.
 */
package com.dalsaLix.billing.domain.model.ai

class AiCreditsPurchaseOption(
    val productId: String,
    val credits: Long,
)
