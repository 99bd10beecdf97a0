/*
 * Serializable request body with no properties, so an instance carries no data.
 */
package com.dalsaLix.storage.data.network.model.request.shop

import kotlinx.serialization.Serializable

@Serializable
class GetSubscriptionsRequest
