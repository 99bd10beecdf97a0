/*
 * Holds a mini app's title, description and bot identity; botUser is untyped.
 */
package com.dalsaLix.storage.domain.model.chat

data class TelegramMiniAppInfo(
    val title: String,
    val description: String,
    val botUser: Any,
    val botUsername: String
)
