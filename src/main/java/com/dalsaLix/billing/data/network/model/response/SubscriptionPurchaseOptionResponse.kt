/*
 * Serializable purchase option pairing a duration label and day count with a list of offers, each
 * nested as a SubscriptionPurchaseOfferResponse.
 */
package com.dalsaLix.billing.data.network.model.response

import kotlinx.serialization.Serializable

@Serializable
class SubscriptionPurchaseOptionResponse(
    val duration: String,
    val days: Int,
    val offers: List<SubscriptionPurchaseOfferResponse>,
)
