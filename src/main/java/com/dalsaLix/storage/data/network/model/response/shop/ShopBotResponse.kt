/*
 * Decodes a bot username and start parameter, each an empty string when omitted.
 */
package com.dalsaLix.storage.data.network.model.response.shop

import kotlinx.serialization.Serializable

@Serializable
class ShopBotResponse(
    val username: String = "",
    val startParam: String = ""
)
