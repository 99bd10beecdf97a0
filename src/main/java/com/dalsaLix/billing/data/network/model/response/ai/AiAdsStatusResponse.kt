/*
 * Decoded ads status; mapToDomain copies canWatch into AiAdsStatus.
 */
package com.dalsaLix.billing.data.network.model.response.ai

import kotlinx.serialization.Serializable

@Serializable
class AiAdsStatusResponse(
    val canWatch: Boolean,
)
