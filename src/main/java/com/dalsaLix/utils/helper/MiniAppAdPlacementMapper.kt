package com.dalsaLix.utils.helper

import com.dalsaLix.manager.ads.AdRewardedType

/**
 * Maps bridge values to ad types.
 * Whitelist approach: unknown tokens yield null.
 */
object MiniAppAdPlacementMapper {

    /**
     * Bridge token [rawValue] contract:
     *  - "rewarded"    → [AdRewardedType.REWARDED]
     *  - "interstitial" → [AdRewardedType.INTERSTITIAL]
     */
    fun parseAdType(rawValue: String?): AdRewardedType? = when (rawValue) {
        "rewarded" -> AdRewardedType.REWARDED
        "interstitial" -> AdRewardedType.INTERSTITIAL
        else -> null
    }

    /**
     * Sanitizes the bridge token [adName]:
     *  - rejects null, empty, or strings longer than [MAX_LENGTH];
     *  - rejects any character outside `[A-Za-z0-9_-]`.
     */
    fun sanitise(adName: String?): String? {
        if (adName.isNullOrEmpty()) return null
        // The length is checked before the regex runs. The pattern enforces the same 1..MAX_LENGTH
        // bound, so a 33-character name is rejected either way.
        if (adName.length > MAX_LENGTH) return null
        if (!PLACEMENT_REGEX.matches(adName)) return null
        return adName
    }

    private const val MAX_LENGTH = 32
    /**
     * MAX_LENGTH is a compile-time constant, so the pattern is built as "{1,32}" even though it is
     * declared after its use.
     */
    private val PLACEMENT_REGEX = Regex("^[a-zA-Z0-9_-]{1,$MAX_LENGTH}$")
}
