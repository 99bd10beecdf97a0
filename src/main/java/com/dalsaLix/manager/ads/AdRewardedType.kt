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

/** The status's next expected ad type; with none given the rewarded format, the flows' default. */
fun DailyCheckInAdType?.toAdRewardedType(): AdRewardedType = when (this) {
    DailyCheckInAdType.INTERSTITIAL -> AdRewardedType.INTERSTITIAL
    DailyCheckInAdType.REWARDED, null -> AdRewardedType.REWARDED
}

@JvmName("adFormatOf")
fun adFormat(type: AdRewardedType): String = type.adFormat()
