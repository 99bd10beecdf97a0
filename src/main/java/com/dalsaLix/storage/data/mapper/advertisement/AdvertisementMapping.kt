/*
 * Converts advertisement data between network responses, domain models and outgoing request
 * bodies, as top-level extension functions. Responses become domain objects through mapToDomain,
 * and nested parts such as the click action, advertiser info and banner are mapped by their own
 * mapToDomain functions. Domain objects going out become request bodies through mapToRequest. The
 * functions hold no state and can be called in any order.
 */
package com.dalsaLix.storage.data.mapper.advertisement

import com.dalsaLix.storage.data.network.model.request.advertisement.AdProfileEventRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.ClickActionBody
import com.dalsaLix.storage.data.network.model.request.advertisement.SensorDataRequest
import com.dalsaLix.storage.data.network.model.response.advertisement.AdvertisementBannerResponse
import com.dalsaLix.storage.data.network.model.response.advertisement.AdvertisementClickActionResponse
import com.dalsaLix.storage.data.network.model.response.advertisement.AdvertisementResponse
import com.dalsaLix.storage.data.network.model.response.advertisement.AdvertiserInfoDataResponse
import com.dalsaLix.storage.data.network.model.response.advertisement.PromoteResponse
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.model.advertisement.AdSensorData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementBannerActionButtonType
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementBannerData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionType
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.storage.domain.model.advertisement.AdvertiserInfoData
import com.dalsaLix.storage.domain.model.advertisement.PromoteResult

/**
 * The placement strings are written out for each named constant: MAIN_BANNER uses a hyphen while
 * CHANNEL_OPEN keeps an underscore. Any other constant falls through to its enum name in
 * lowercase.
 */
fun AdPlacement.mapToApi(): String {
    return when (this) {
        AdPlacement.CHATS_LIST ->  "chats"
        AdPlacement.INTEPROST -> "chat"
        AdPlacement.CHANNEL_OPEN -> "channel_open"
        AdPlacement.MAIN_BANNER -> "main-banner"
        else -> name.lowercase()
    }
}

/**
 * The caller supplies id, because it is not read from the response. The same id is stored on the
 * result and passed down into the click action as its advertisementId.
 */
fun AdvertisementResponse.mapToDomain(id: Long): AdvertisementData {
    // Inside with(ad) most fields come from the nested ad object, while priceCpm and
    // pricePrecision are read from the outer response through this@mapToDomain.
    return with(ad) {
        AdvertisementData(
            domain = domain,
            sponsored = sponsored,
            title = title,
            description = description,
            ageLabel = ageLabel,
            button = button,
            mediaUrl = mediaUrl,
            mediaThumb = mediaThumb,
            mimeType = mimeType,
            logoUrl = logoUrl,
            logoThumb = logoThumb,
            viewKey = viewKey,
            clickUrl = clickUrl,
            clickAction = clickAction?.mapToDomain(id),
            validUntil = validUntil,
            advertiserInfo = advertiserInfo?.mapToDomain(),
            banner = banner?.mapToDomain(),
            id = id,
            priceCpm = this@mapToDomain.priceCpm,
            pricePrecision = this@mapToDomain.pricePrecision,
        )
    }
}

/**
 * The ttl is copied as is, and the raw action-button value is parsed with
 * AdvertisementBannerActionButtonType.fromRawValue.
 */
fun AdvertisementBannerResponse.mapToDomain(): AdvertisementBannerData {
    return AdvertisementBannerData(
        ttl = this.ttl,
        actionButtonType = AdvertisementBannerActionButtonType.fromRawValue(this.actionButton),
    )
}

/**
 * Returns null for the whole action when the type string is not recognised, so
 * AdvertisementData.clickAction ends up null in that case as well as when the response has no
 * action.
 */
fun AdvertisementClickActionResponse.mapToDomain(id: Long?): AdvertisementClickActionData? {
    val domainType = AdvertisementClickActionType.fromRawValue(type) ?: return null
    return AdvertisementClickActionData(
        url = url,
        type = domainType,
        undoTimeout = this.undoTimeout,
        hash = this.hash,
        advertisementId = id,
    )
}

/**
 * The reverse of the response mapping, except that advertisementId is not sent. The type goes back
 * to a string through mapToApi.
 */
fun AdvertisementClickActionData.mapToRequest(): ClickActionBody = ClickActionBody(
    url = url,
    type = type.mapToApi(),
    undoTimeout = undoTimeout,
    hash = hash,
)

/**
 * Sends the enum's rawValue unchanged.
 */
fun AdvertisementClickActionType.mapToApi(): String = rawValue

fun AdvertiserInfoDataResponse.mapToDomain(): AdvertiserInfoData = AdvertiserInfoData(
    link = link,
    description = description,
    id = id,
)

fun AdSensorData.mapToRequest(): SensorDataRequest = SensorDataRequest(
    x = x,
    y = y,
    z = z,
    isStarted = isStarted,
)

fun PromoteResponse.mapToDomain(): PromoteResult = PromoteResult(
    miniappUrl = miniappUrl,
    uploadUrl = uploadUrl,
)

/**
 * Several fields change names on the way out: type becomes eventType, title becomes tgTitle, text
 * becomes tgMsgText and channelId becomes vibId.
 */
fun AdProfileEvent.mapToRequest(): AdProfileEventRequest = AdProfileEventRequest(
    eventType = type,
    value = value,
    channelLink = channelLink,
    stateId = stateId,
    tgTitle = title,
    tgMsgText = text,
    tgMsgType = targetUsername,
    clickUrl = clickUrl,
    vibId = channelId,
    adId = adId,
)
