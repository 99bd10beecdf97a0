package com.dalsaLix.storage.data.network.model.request.daily_checkin

import kotlinx.serialization.Serializable

/** An ad of [type] ("rewarded" or "interstitial") watched through [provider] for today's check-in. */
@Serializable
data class WatchAdRequest(
    val provider: String,
    val type: String,
)

/** As WatchAdRequest, identified by a one-time [uuid] so a retry is not counted twice. */
@Serializable
data class WatchAdSimpleRequest(
    val provider: String,
    val type: String,
    val uuid: String,
)

@Serializable
data class IncrementAdCounterRequest(
    val provider: String,
    val type: String,
    val count: Int,
)

@Serializable
data class SetCurrentDayRequest(
    val day: Int,
)
