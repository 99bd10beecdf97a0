/*
 * Serializable body of premium/getUserSubscriptionStatus; the user id travels as a string.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class UserSubscriptionStatusRequest(
    val userId: String,
)
