package com.dalsaLix.storage.domain.model.nethealth

/** One ad provider in a network health report: impressions, state and hours since success. */
data class NetHealthAdsEntry(
    val name: String,
    val shown: Int,
    val state: String,
    val hoursAgo: Int,
) {
    val provider: String
        get() = name

    val agoH: Int
        get() = hoursAgo
}
