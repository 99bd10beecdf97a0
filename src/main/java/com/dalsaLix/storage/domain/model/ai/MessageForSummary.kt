/*
 * One message's fields; reply and forward fields nest the same type, so a value can hold a chain.
 */
package com.dalsaLix.storage.domain.model.ai

/**
 * As a data class, its equals, hashCode and toString also walk the nested reply and forward
 * messages.
 */
data class MessageForSummary(
    val id: Int,

    val fromId: Long,
    val fromUsername: String?,
    val fromName: String? = null,
    val text: String?,
    val replyToMessage: MessageForSummary? = null,
    val forwardedMessage: MessageForSummary? = null,
    val attachments: List<String>? = null,
    val date: String? = null,
    val viewsCount: Int? = null,
    val reactionsCount: Long? = null,
    val isOutgoing: Boolean
)
