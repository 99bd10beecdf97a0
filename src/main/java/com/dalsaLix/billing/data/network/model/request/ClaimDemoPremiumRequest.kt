/*
 * Serializable body of premium/claimDemoPremium: a referral id and a numeric user id.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class ClaimDemoPremiumRequest(
    val referralId: String,
    val userId: Long,
)
