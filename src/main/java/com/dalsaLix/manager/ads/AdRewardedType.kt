package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType

/** Fullscreen ad format of a rewarded flow attempt. */
enum class AdRewardedType {
    REWARDED,
    INTERSTITIAL,
}

/** The ad_format value of analytics events: the lowercase name, as rewards store it. */
fun AdRewardedType.adFormat(): String = name.lowercase()

/** The placement name sent with a rewarded show, such as "ai_credits_rewarded". */
fun AdPlacement.toRewardShowName(type: AdRewardedType): String = "${name.lowercase()}_${type.adFormat()}"

/** No expected type (today's ads are done) shows a rewarded ad, as the check-in verdict does. */
fun DailyCheckInAdType?.toAdRewardedType(): AdRewardedType = when (this) {
    DailyCheckInAdType.REWARDED, null -> AdRewardedType.REWARDED
    DailyCheckInAdType.INTERSTITIAL -> AdRewardedType.INTERSTITIAL
}

@JvmName("adFormatOf")
fun adFormat(type: AdRewardedType): String = type.adFormat()
