/*
 * Serializable body of premium/claimDemoPremiumWebhook; all three fields are sent as strings.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class ClaimDemoPremiumWebhookRequest(
    val value: String,
    val temporaryUserId: String,
    val customData: String,
)
