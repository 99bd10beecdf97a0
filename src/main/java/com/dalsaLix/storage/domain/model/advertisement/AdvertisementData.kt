package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

/** An own ad as the backend served it. */
@Serializable
data class AdvertisementData(
    val domain: String? = null,
    val sponsored: String? = null,
    val title: String = "",
    val description: String = "",
    val ageLabel: String? = null,
    val button: String = "",
    val mediaUrl: String = "",
    val mediaThumb: String? = null,
    val mimeType: String = "",
    val logoUrl: String? = null,
    val logoThumb: String? = null,
    val viewKey: String = "",
    val clickUrl: String = "",
    val clickAction: AdvertisementClickActionData? = null,
    val validUntil: String = "",
    val advertiserInfo: AdvertiserInfoData? = null,
    val banner: AdvertisementBannerData? = null,
    val id: Long = 0L,
    val priceCpm: Double? = null,
    val pricePrecision: String? = null,
) {
    /** The id is the time the ad arrived on this device. */
    val receivedAtMs: Long? get() = id.takeIf { it > 0L }

    fun msElapsedAt(now: Long): Long? = msElapsedSince(receivedAtMs, now)
}

/** Milliseconds from receivedAtMs to now; null when the receive time is unknown or in the future. */
fun msElapsedSince(receivedAtMs: Long?, now: Long): Long? =
    receivedAtMs?.let { now - it }?.takeIf { it >= 0L }

@JvmName("msElapsedSinceOf")
fun Long?.msElapsedSince(now: Long): Long? = msElapsedSince(this, now)
