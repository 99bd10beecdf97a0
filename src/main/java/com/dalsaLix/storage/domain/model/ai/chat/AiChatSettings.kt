/*
 * Holds optional model, role and interaction type strings, each defaulting to null.
 */
package com.dalsaLix.storage.domain.model.ai.chat

data class AiChatSettings(
    val modelType: String? = null,
    val roleType: String? = null,
    val interactionType: String? = null,
)
