/*
 * Models the daily check-in answers: the streak and ad viewing status, the special reward status,
 * and the sticker and emoji pack names. GetCombinedStatusResponse bundles all three, so one decode
 * yields the whole picture. Fields with defaults may be missing from the JSON, while the four
 * counters of the check-in status must be present.
 */
package com.dalsaLix.storage.data.network.model.response.daily_checkin

import kotlinx.serialization.Serializable

/**
 * secondsUntilNextView defaults to 0, nextExpectedAdType to null and isStreakBroken to false when
 * their keys are absent.
 */
@Serializable
data class GetDailyCheckinStatusResponse(
    val currentDay: Int,
    val maxDay: Int,
    val adsTodayRequired: Int,
    val adsTodayWatched: Int,
    val secondsUntilNextView: Int = 0,
    val nextExpectedAdType: String? = null,
    val isStreakBroken: Boolean = false,
)

/** A reward: what it gives, and the sticker, emoji and gradient it is shown with. */
@Serializable
data class RewardResponse(
    val name: String,
    val type: String,
    val value: String,
    val rewardIconStickerIndex: Int = 0,
    val rewardMiniIconEmojiIndex: Int = 0,
    val bgRadGradientColours: List<String> = emptyList(),
)

/**
 * With no keys present this decodes as canRoll false, no status and no current reward.
 */
@Serializable
data class GetSpecialRewardStatusResponse(
    val canRoll: Boolean = false,
    val status: String? = null,
    val currentReward: RewardResponse? = null,
)

/**
 * Both pack names default to empty strings.
 */
@Serializable
data class ImagePacksConfigResponse(
    val stickerPackName: String = "",
    val emojiPackName: String = "",
)

/**
 * All three parts have no default and must be present.
 */
@Serializable
data class GetCombinedStatusResponse(
    val dailyCheckinStatus: GetDailyCheckinStatusResponse,
    val rewardStatus: GetSpecialRewardStatusResponse,
    val imagePacks: ImagePacksConfigResponse,
)
