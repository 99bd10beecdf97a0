/*
 * Serializable premium display settings from sync: four optional flags, each null when the server
 * omits it.
 */
package com.dalsaLix.storage.data.network.model.response.sync.telegram_premium

import kotlinx.serialization.Serializable

@Serializable
data class TelegramPremiumStateResponse(
    val isBadgeVisible: Boolean? = null,
    val isUserStatusVisible: Boolean? = null,
    val shouldShowAnimatedAvatars: Boolean? = null,
    val shouldShowPremiumStickers: Boolean? = null,
)
