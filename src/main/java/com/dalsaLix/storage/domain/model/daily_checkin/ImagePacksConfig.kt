/*
 * Holds the names of one sticker pack and one emoji pack.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

data class ImagePacksConfig(
    val stickerPackName: String,
    val emojiPackName: String,
)
