/*
 * Decodes lists of subscription purchase options; liteOptions becomes null when the input omits
 * it.
 */
package com.dalsaLix.billing.data.network.model.response

import kotlinx.serialization.Serializable

@Serializable
class SubscriptionPurchaseOptionsListResponse(
    val options: List<SubscriptionPurchaseOptionResponse>,
    val liteOptions: List<SubscriptionPurchaseOptionResponse>? = null,
)
