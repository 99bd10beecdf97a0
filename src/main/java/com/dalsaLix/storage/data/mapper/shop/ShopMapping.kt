/*
 * Translates shop responses into domain offers, redirects and subscriptions, and turns product and
 * source enums into their API strings. Offers that fail validation become null, so callers can
 * drop them.
 */
package com.dalsaLix.storage.data.mapper.shop

import com.dalsaLix.storage.data.network.model.response.shop.GetShopUrlResponse
import com.dalsaLix.storage.data.network.model.response.shop.GetSubscriptionsResponse
import com.dalsaLix.storage.data.network.model.response.shop.ShopBotResponse
import com.dalsaLix.storage.data.network.model.response.shop.ShopOfferResponse
import com.dalsaLix.storage.domain.model.safestars.SafeStarsProduct
import com.dalsaLix.storage.domain.model.safestars.ShopBot
import com.dalsaLix.storage.domain.model.safestars.ShopOffer
import com.dalsaLix.storage.domain.model.safestars.ShopRedirect
import com.dalsaLix.storage.domain.model.safestars.ShopSource
import com.dalsaLix.storage.domain.model.safestars.ShopSubscription
import kotlin.math.roundToLong

internal fun SafeStarsProduct.mapToApi(): String = value

internal fun ShopSource.mapToApi(): String = value

/**
 * Returns null for an unknown product, which is matched case-insensitively against
 * SafeStarsProduct values, and for a non-positive price.
 */
internal fun ShopOfferResponse.mapToDomain(): ShopOffer? {
    val productType = SafeStarsProduct.values().firstOrNull {
        it.value.equals(product, ignoreCase = true)
    } ?: return null
    // Rounds the dollar price to whole cents, so 4.99 becomes 499, while 0.004 becomes 0 and the
    // offer is rejected.
    val priceCents = (usd * 100).roundToLong()
    if (priceCents <= 0) return null

    // A STARS offer needs a positive star amount and keeps months as given. A PREMIUM offer needs
    // positive months and keeps amount as given.
    return when (productType) {
        SafeStarsProduct.STARS -> {
            val starsAmount = amount ?: return null
            if (starsAmount <= 0) return null
            ShopOffer(
                product = productType,
                months = months,
                starsAmount = starsAmount,
                priceUsdMinor = priceCents,
            )
        }

        SafeStarsProduct.PREMIUM -> {
            val premiumMonths = months ?: return null
            if (premiumMonths <= 0) return null
            ShopOffer(
                product = productType,
                months = premiumMonths,
                starsAmount = amount,
                priceUsdMinor = priceCents,
            )
        }
    }
}

internal fun GetShopUrlResponse.mapToDomain(): ShopRedirect = ShopRedirect(
    url = url,
    bot = bot?.mapToDomain(),
)

internal fun ShopBotResponse.mapToDomain(): ShopBot = ShopBot(
    username = username,
    startParam = startParam,
)

/**
 * Returns at most one subscription, and only from entries with a non-blank manageUrl. A recurring
 * entry with the latest until wins. Otherwise the latest entry of any kind is used, and with none
 * the list is empty.
 */
internal fun GetSubscriptionsResponse.mapToDomain(): List<ShopSubscription> {
    val active = subscriptions
        .filter { it.manageUrl.isNotBlank() }
        .filter { it.recurring }
        .maxByOrNull { it.until }
        ?: subscriptions.filter { it.manageUrl.isNotBlank() }.maxByOrNull { it.until }
        ?: return emptyList()

    return listOf(
        ShopSubscription(
            recurring = active.recurring,
            untilSeconds = active.until,
            manageUrl = active.manageUrl,
            botUsername = botUsername,
        ),
    )
}
