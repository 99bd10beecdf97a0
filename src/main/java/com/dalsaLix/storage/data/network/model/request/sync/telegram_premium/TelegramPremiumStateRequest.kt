/*
 * Sends the Telegram Premium display switches; each one defaults to null when not given.
 */
package com.dalsaLix.storage.data.network.model.request.sync.telegram_premium

import kotlinx.serialization.Serializable

@Serializable
data class TelegramPremiumStateRequest(
    val isBadgeVisible: Boolean? = null,
    val isUserStatusVisible: Boolean? = null,
    val shouldShowAnimatedAvatars: Boolean? = null,
    val shouldShowPremiumStickers: Boolean? = null,
)
