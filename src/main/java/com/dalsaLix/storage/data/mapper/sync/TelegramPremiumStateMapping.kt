/*
 * Copies the four premium-related display flags between response, domain and request. mapToDomain
 * is applied to synced data and mapToApi builds the outgoing request.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.telegram_premium.TelegramPremiumStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.telegram_premium.TelegramPremiumStateResponse
import com.dalsaLix.storage.domain.model.sync.telegram_premium.TelegramPremiumState

fun TelegramPremiumStateResponse.mapToDomain(): TelegramPremiumState {
    return TelegramPremiumState(
        isBadgeVisible = isBadgeVisible,
        isUserStatusVisible = isUserStatusVisible,
        shouldShowAnimatedAvatars = shouldShowAnimatedAvatars,
        shouldShowPremiumStickers = shouldShowPremiumStickers
    )
}

/**
 * The field list matches mapToDomain exactly. When a flag is added, add it to both functions so it
 * survives the round trip.
 */
fun TelegramPremiumState.mapToApi(): TelegramPremiumStateRequest {
    return TelegramPremiumStateRequest(
        isBadgeVisible = isBadgeVisible,
        isUserStatusVisible = isUserStatusVisible,
        shouldShowAnimatedAvatars = shouldShowAnimatedAvatars,
        shouldShowPremiumStickers = shouldShowPremiumStickers
    )
}
