package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

/** The chat-list banner block of an ad: how long it shows, and its action button. */
@Serializable
data class AdvertisementBannerData(
    val ttl: Long,
    val actionButtonType: AdvertisementBannerActionButtonType?,
) {
    val ttlSeconds: Long get() = ttl
    val actionButton: AdvertisementBannerActionButtonType? get() = actionButtonType
}
