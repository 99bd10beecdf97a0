package com.dalsaLix.storage.data.network.model.response.sync.templates

import kotlinx.serialization.Serializable

/** The message templates of the templates channel, by message id. */
@Serializable
data class TemplatesStateResponse(
    val channelId: Long? = null,
    val panelType: String? = null,
    val templates: Map<Int, TemplateStateResponse>? = null,
)

@Serializable
data class TemplateStateResponse(
    val messageId: Int,
    val groupId: Long,
    val name: String,
    val creationDate: Long,
    val usageRating: Int,
)
