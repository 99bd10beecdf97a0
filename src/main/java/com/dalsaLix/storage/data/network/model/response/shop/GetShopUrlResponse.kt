/*
 * Decodes a required url plus an optional bot that is null when missing.
 */
package com.dalsaLix.storage.data.network.model.response.shop

import kotlinx.serialization.Serializable

@Serializable
class GetShopUrlResponse(
    val url: String,
    val bot: ShopBotResponse? = null
)
