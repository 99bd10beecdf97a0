/*
 * Turns premium responses into domain models. Purchase options map their offers and drop any offer
 * whose platform maps to UNKNOWN. Each kept offer's subscription JSON object, and its optional
 * gift, is decoded as a Store or Bot product according to that platform, using the Json instance
 * the caller passes in. A status maps its tier only when it is active.
 */
package com.dalsaLix.billing.data.mapper.premium

import com.dalsaLix.billing.data.network.model.response.SubscriptionPurchaseOfferResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionPurchaseOptionResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionStatusResponse
import com.dalsaLix.billing.domain.model.premium.PurchaseProductPlatform
import com.dalsaLix.billing.domain.model.premium.RemoteProductData
import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOffer
import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOption
import com.dalsaLix.billing.domain.model.premium.SubscriptionStatus
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * An option whose offers all have unknown platforms is kept, with an empty offers list.
 */
internal fun SubscriptionPurchaseOptionResponse.mapToDomain(json: Json) = SubscriptionPurchaseOption(
    duration = duration,
    days = days,
    offers = offers.mapNotNull { it.mapToDomain(json) },
)

/**
 * The offer's JSON objects are read by its platform; an offer of an unknown platform is left out.
 */
internal fun SubscriptionPurchaseOfferResponse.mapToDomain(json: Json): SubscriptionPurchaseOffer? {
    val platform = PurchaseProductPlatform.map(platform)
    if (platform == PurchaseProductPlatform.UNKNOWN) return null
    return SubscriptionPurchaseOffer(
        subscription = subscription.mapToRemoteProduct(platform, json),
        gift = gift?.mapToRemoteProduct(platform, json),
    )
}

private fun JsonObject.mapToRemoteProduct(platform: PurchaseProductPlatform, json: Json): RemoteProductData =
    if (platform == PurchaseProductPlatform.STORE) {
        json.decodeFromJsonElement(RemoteProductData.Store.serializer(), this)
    } else {
        // Every platform other than STORE decodes as Bot; a JSON object lacking a required field
        // such as price or currency makes decodeFromJsonElement throw.
        json.decodeFromJsonElement(RemoteProductData.Bot.serializer(), this)
    }

/**
 * For example, active = false gives NONE whatever the tier. The platform is mapped with no filter,
 * so UNKNOWN can appear here.
 */
internal fun SubscriptionStatusResponse.mapToDomain() = SubscriptionStatus(
    tier = if (active) PremiumStatusTier.map(tier) else PremiumStatusTier.NONE,
    isGift = isGift,
    untilDate = until,
    platform = PurchaseProductPlatform.map(platform),
)
