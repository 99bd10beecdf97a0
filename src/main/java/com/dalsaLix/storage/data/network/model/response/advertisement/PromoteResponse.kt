/*
 * Holds two optional links returned for promotion.
 */
package com.dalsaLix.storage.data.network.model.response.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class PromoteResponse(
    val miniappUrl: String? = null,
    val uploadUrl: String? = null,
)
