/*
 * Serializable pair of request counts, one default and one premium.
 */
package com.dalsaLix.storage.data.locale.prefs.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiFeatureRequestLimitsPrefEntity(
    val defaultCount: Int,
    val premiumCount: Int,
)
