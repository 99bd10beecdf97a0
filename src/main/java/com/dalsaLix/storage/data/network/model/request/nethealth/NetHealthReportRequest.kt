package com.dalsaLix.storage.data.network.model.request.nethealth

import kotlinx.serialization.Serializable

/** The network health report sent to the backend. */
@Serializable
data class NetHealthReportRequest(
    val countryIso: String,
    val vpn: Boolean,
    val mtproto: String,
    val gaReach: String,
    val gmsAvailable: Boolean,
    val rcAgeSeconds: Long,
    val rcSource: String,
    val backendLatencyMs: Int,
    val backendOkAgoH: Int,
    val backendHost: String,
    val lastBackendError: String?,
    val failureContext: String?,
    val daysBlocked: Int,
    val backendBlockedAgoH: Int,
    val adsEligible: Boolean,
    val adsLastShownAgoH: Int,
    val yandex: Int,
    val yandexState: String,
    val yandexAgoH: Int,
    val applovin: Int,
    val applovinState: String,
    val applovinAgoH: Int,
    val ime: Int,
    val imeState: String,
    val imeAgoH: Int,
    val cas: Int,
    val casState: String,
    val casAgoH: Int,
)
