package com.dalsaLix.storage.data.network.model.request.games

import kotlinx.serialization.Serializable

/** A rewarded ad watched inside a game, reported so the game can credit it. */
@Serializable
data class SubmitRewardedAdsRequest(
    val gameId: String,
    val placement: String,
    val adsProvider: String,
    val viewTime: Long,
    val sessionId: String?,
)
