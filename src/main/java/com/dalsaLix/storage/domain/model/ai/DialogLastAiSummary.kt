/*
 * Pairs a summary text with the id and group id of its last summarized message.
 */
package com.dalsaLix.storage.domain.model.ai

class DialogLastAiSummary(
    val message: String,
    val lastSummarizedMessageId: Int,
    val lastSummarizedMessageGroupId: Long,
    val messagesCount: Int?
)
