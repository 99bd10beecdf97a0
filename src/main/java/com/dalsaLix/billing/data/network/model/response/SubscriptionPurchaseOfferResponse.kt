/*
 * Deserializes one purchase offer for a platform, keeping the subscription and the nullable gift
 * as untyped JSON objects.
 */
package com.dalsaLix.billing.data.network.model.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class SubscriptionPurchaseOfferResponse(
    val platform: String,
    val subscription: JsonObject,
    val gift: JsonObject?,
)
