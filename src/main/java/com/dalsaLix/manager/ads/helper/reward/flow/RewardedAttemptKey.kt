/*
 * Identifies a rewarded-ad attempt by provider plus ad type, with value equality so separately
 * built keys for the same pair match in equality checks, hash maps and sets.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

class RewardedAttemptKey(
    val provider: AdsProvider,
    val type: AdRewardedType,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RewardedAttemptKey) return false
        if (provider != other.provider) return false
        return type == other.type
    }

    /**
     * Hashes exactly the two fields equals compares, so equal keys always share a hash code.
     */
    override fun hashCode(): Int = provider.hashCode() * 31 + type.hashCode()

    override fun toString(): String = "RewardedAttemptKey(provider=$provider, type=$type)"
}
