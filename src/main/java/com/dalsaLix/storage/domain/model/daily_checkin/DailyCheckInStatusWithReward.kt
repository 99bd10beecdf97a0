/*
 * Groups check-in progress, special reward state, and sticker and emoji pack names together.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

data class DailyCheckInStatusWithReward(
    val dailyCheckInStatus: DailyCheckInStatus,
    val specialRewardStatus: SpecialRewardStatus,
    val imagePacks: ImagePacksConfig
)
