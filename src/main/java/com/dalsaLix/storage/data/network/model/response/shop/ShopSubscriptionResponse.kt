/*
 * Serializable subscription payload whose properties all have defaults; id is private, so it is
 * decoded but not readable outside the class.
 */
package com.dalsaLix.storage.data.network.model.response.shop

import kotlinx.serialization.Serializable

@Serializable
class ShopSubscriptionResponse(
    private val id: String = "",
    val recurring: Boolean = false,
    val until: Long = 0,
    val manageUrl: String = "",
)
