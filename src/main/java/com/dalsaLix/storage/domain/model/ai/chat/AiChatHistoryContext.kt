/*
 * Bundles a dialog id, title and description with its MessageForSummary list.
 */
package com.dalsaLix.storage.domain.model.ai.chat

import com.dalsaLix.storage.domain.model.ai.MessageForSummary

class AiChatHistoryContext(
    val dialogId: Long,
    val title: String,
    val description: String,
    val messages: List<MessageForSummary>
)
