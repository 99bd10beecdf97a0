/*
 * Holds serializable promo banner state: the current slot's day and type, plus two progress
 * records.
 */
package com.dalsaLix.storage.domain.model.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With the defaults, slotDay is -1 and slotType is null; stableInvite is serialized under the key
 * stableConnectionInvite.
 */
@Serializable
data class PromoBannersState(
    val slotDay: Long = -1L,
    val slotType: PromoBannerType? = null,
    val appShare: PromoBannerProgress = PromoBannerProgress(),
    @SerialName("stableConnectionInvite")
    val stableInvite: PromoBannerProgress = PromoBannerProgress()
)
