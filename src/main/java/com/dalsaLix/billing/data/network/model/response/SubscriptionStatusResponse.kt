/*
 * Decodes subscription status; active cannot be null, while the other fields accept JSON null.
 */
package com.dalsaLix.billing.data.network.model.response

import kotlinx.serialization.Serializable

@Serializable
class SubscriptionStatusResponse(
    val tier: String?,
    val active: Boolean,
    val until: String?,
    val isGift: Boolean?,
    val platform: String?,
)
