package com.dalsaLix.storage.data.network.model.request.sync.templates

import kotlinx.serialization.Serializable

/** The message templates of the templates channel, by message id. */
@Serializable
data class TemplatesStateRequest(
    val channelId: Long? = null,
    val panelType: String? = null,
    val templates: Map<Int, TemplateStateRequest?>? = null,
)

@Serializable
data class TemplateStateRequest(
    val messageId: Int,
    val groupId: Long,
    val name: String,
    val creationDate: Long,
    val usageRating: Int,
)
