/*
 * Decodes subscriptions and a bot username, each defaulting to empty when the payload omits them.
 */
package com.dalsaLix.storage.data.network.model.response.shop

import kotlinx.serialization.Serializable

@Serializable
class GetSubscriptionsResponse(
    val subscriptions: List<ShopSubscriptionResponse> = emptyList(),
    val botUsername: String = ""
)
