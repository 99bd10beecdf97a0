package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

/** A demo-premium reward earned with a rewarded ad and not claimed yet ("integrity" or "webhook"). */
@Serializable
data class PremiumDemoRewardData(
    val type: String = "",
    val adsProvider: String = "",
    val adsWatchedAt: Long = 0L,
    val adType: String? = null,
    val temporaryUserId: String? = null,
    val customData: String? = null,
)
