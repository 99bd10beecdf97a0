/*
 * A chat's id, type, title and avatar URL; each chat type carries an apiValue string.
 */
package com.dalsaLix.storage.domain.model.advertisement

data class PromoteChatInfo(
    val chatId: Long,
    val chatType: PromoteChatType,
    val chatTitle: String?,
    val chatAvatarUrl: String?,
)

enum class PromoteChatType(val apiValue: String) {
    CHANNEL("channel"),
    PRIVATE("private"),
}
