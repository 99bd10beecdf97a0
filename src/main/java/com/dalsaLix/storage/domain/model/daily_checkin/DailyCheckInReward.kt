/*
 * Carries one check-in reward's text, icon indexes and untyped background gradient colours.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

data class DailyCheckInReward(
    val name: String,
    val type: String,
    val value: String,
    val rewardIconStickerIndex: Int,
    val rewardMiniIconEmojiIndex: Int,
    val bgRadGradientColours: List<Any>
)
