/*
 * Models an ad answer: the outer object holds the ad and its optional price, and the ad nests its
 * click action, banner and advertiser details. Most string fields default to empty text, so absent
 * keys decode without error. viewKey, and the click action's url, type and hash, have no default
 * and must be present.
 */
package com.dalsaLix.storage.data.network.model.response.advertisement

import kotlinx.serialization.Serializable

/** An own ad; the price sits beside the ad object. */
@Serializable
data class AdvertisementResponse(
    val ad: AdResponse,
    val priceCpm: Double? = null,
    val pricePrecision: String? = null,
)

/**
 * Missing optional fields fall back to empty strings or null; viewKey alone has no default.
 */
@Serializable
data class AdResponse(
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
    val viewKey: String,
    val clickUrl: String = "",
    val clickAction: AdvertisementClickActionResponse? = null,
    val validUntil: String = "",
    val advertiserInfo: AdvertiserInfoDataResponse? = null,
    val banner: AdvertisementBannerResponse? = null,
)

/**
 * undoTimeout defaults to 0 when its key is absent.
 */
@Serializable
data class AdvertisementClickActionResponse(
    val url: String,
    val type: String,
    val undoTimeout: Int = 0,
    val hash: String,
)

/**
 * ttl defaults to 0 when its key is absent.
 */
@Serializable
data class AdvertisementBannerResponse(
    val ttl: Long = 0L,
    val actionButton: String? = null,
)

/**
 * Every field is optional and defaults to null.
 */
@Serializable
data class AdvertiserInfoDataResponse(
    val link: String? = null,
    val description: String? = null,
    val id: String? = null,
)
