/*
 * Translates the daily check-in network responses into domain models and maps the ad type back to
 * the string the API expects. The combined status mapper delegates to the status, special-reward
 * and image-pack mappers, and the special-reward mapper reuses the single-reward mapper for its
 * optional current reward.
 */
package com.dalsaLix.storage.data.mapper.daily_checkin

import com.dalsaLix.storage.data.network.model.response.daily_checkin.GetCombinedStatusResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.GetDailyCheckinStatusResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.GetSpecialRewardStatusResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.ImagePacksConfigResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.RewardResponse
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.model.daily_checkin.ImagePacksConfig
import com.dalsaLix.storage.domain.model.daily_checkin.SpecialRewardStatus
import com.dalsaLix.storage.domain.model.daily_checkin.SpecialRewardStatusType

/**
 * The ad type string becomes an enum through DailyCheckInAdType.map, while the counters and flags
 * are copied without checks.
 */
fun GetDailyCheckinStatusResponse.mapToDomain(): DailyCheckInStatus =
    DailyCheckInStatus(
        currentDay = currentDay,
        maxDay = maxDay,
        adsTodayRequired = adsTodayRequired,
        adsTodayWatched = adsTodayWatched,
        secondsUntilNextView = secondsUntilNextView,
        nextExpectedAdType = DailyCheckInAdType.map(nextExpectedAdType),
        isStreakBroken = isStreakBroken
    )

fun RewardResponse.mapToDomain(): DailyCheckInReward =
    DailyCheckInReward(
        name = name,
        type = type,
        value = value,
        rewardIconStickerIndex = rewardIconStickerIndex,
        rewardMiniIconEmojiIndex = rewardMiniIconEmojiIndex,
        bgRadGradientColours = bgRadGradientColours
    )

/**
 * Order and size of the list are kept, and an empty list gives an empty list.
 */
fun List<RewardResponse>.mapToDomain(): List<DailyCheckInReward> = this.map { it.mapToDomain() }

/**
 * A missing current reward stays null instead of failing.
 */
fun GetSpecialRewardStatusResponse.mapToDomain(): SpecialRewardStatus =
    SpecialRewardStatus(
        canRoll = canRoll,
        status = SpecialRewardStatusType.map(status),
        currentReward = currentReward?.mapToDomain()
    )

fun GetCombinedStatusResponse.mapToDomain(): DailyCheckInStatusWithReward =
    DailyCheckInStatusWithReward(
        dailyCheckInStatus = dailyCheckinStatus.mapToDomain(),
        specialRewardStatus = rewardStatus.mapToDomain(),
        imagePacks = imagePacks.mapToDomain()
    )

fun ImagePacksConfigResponse.mapToDomain(): ImagePacksConfig =
    ImagePacksConfig(
        stickerPackName = stickerPackName,
        emojiPackName = emojiPackName
    )

/**
 * The when covers both enum values with no else branch, so adding a value to DailyCheckInAdType
 * stops compilation until its API string is added; for example, REWARDED is sent as "rewarded".
 */
fun DailyCheckInAdType.mapToApi() = when (this) {
    DailyCheckInAdType.REWARDED -> "rewarded"
    DailyCheckInAdType.INTERSTITIAL -> "interstitial"
}
