package com.dalsaLix.manager.ads.reach

/**
 * Aggregated ads facts for a single day.
 */
data class AdsDayFacts(
    val day: String,
    val hadUi: Boolean = false,
    val uiMs: Long = 0,
    val adsStarted: Boolean = false,
    val startBucket: String? = null,
    val lastStartBlock: String? = null,
    val adFreeCheck: String? = null,
    val chatsListOpened: Boolean = false,
    val lastGate: String? = null,
    val slotRequests: Map<String, Int> = emptyMap(),
    val hadDemand: Boolean = false,
    val lastRule: String? = null,
    val readiness: String? = null,
    val hadDelivery: Boolean = false,
    val deliveryFate: String? = null,
    val impressions: Int = 0,
    val hadCasImpression: Boolean = false,
    val firstImpressionPlatform: String? = null,
    val lastLoadPlatform: String? = null,
    val errorClasses: Map<String, Int> = emptyMap(),
    val lastCasErrorClass: String? = null,
    val lastNoAttempt: String? = null,
    val hadOfflineError: Boolean = false,
    val hadVpn: Boolean = false,
    val lastPartialStatus: String? = null,
    val partialCount: Int = 0,
)
