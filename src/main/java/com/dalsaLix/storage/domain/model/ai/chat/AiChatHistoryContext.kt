package com.dalsaLix.storage.domain.model.ai.chat

/**
 * No equals override, so two instances are equal only if they are the same object.
 */
class AiChatHistoryContext(
    val chatId: Long,
    val chatName: String,
    val chatDescription: String,
    val messages: List<Any>
)
