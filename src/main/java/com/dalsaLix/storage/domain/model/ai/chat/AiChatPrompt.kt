package com.dalsaLix.storage.domain.model.ai.chat

/** What is sent to the AI chat: the user's own text, or a chosen adjustment or tone option by id. */
sealed class AiChatPrompt {
    data class Text(val text: String) : AiChatPrompt()
    data class Adjustment(val id: String) : AiChatPrompt()
    data class Tone(val id: String) : AiChatPrompt()
}
