/*
 * Whether a special reward roll is possible, with nullable status and reward.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

data class SpecialRewardStatus(
    val canRoll: Boolean,
    val status: SpecialRewardStatusType?,
    val currentReward: DailyCheckInReward?
)
