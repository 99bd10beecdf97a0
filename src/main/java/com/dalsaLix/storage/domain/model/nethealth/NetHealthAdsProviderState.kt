package com.dalsaLix.storage.domain.model.nethealth

import kotlinx.serialization.Serializable

/** What one ad provider did lately: impressions, last success, last error. Times are in ms. */
@Serializable
data class NetHealthAdsProviderState(
    val shownTotal: Int = 0,
    val lastErrorClass: String? = null,
    val lastErrorTime: Long = 0L,
    val lastSuccessTime: Long = 0L,
    val lastShownTime: Long = 0L,
)
