/*
 * Converts message-template settings between response, domain and request. The outer functions
 * copy the channel id and panel type and convert the optional templates map value by value. They
 * do this through the per-template functions, which copy the message id, group id, name, creation
 * date and usage rating.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.templates.TemplateStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.templates.TemplatesStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.templates.TemplateStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.templates.TemplatesStateResponse
import com.dalsaLix.storage.domain.model.sync.templates.TemplateState
import com.dalsaLix.storage.domain.model.sync.templates.TemplatesState

fun TemplatesStateResponse.mapToDomain(): TemplatesState {
    return TemplatesState(
        channelId = channelId,
        panelType = panelType,
        templates = templates?.mapValues {
            it.value.mapToDomain()
        }
    )
}

/**
 * A null templates map stays null. A null template value keeps its key and becomes a null request
 * entry.
 */
fun TemplatesState.mapToApi(): TemplatesStateRequest {
    return TemplatesStateRequest(
        channelId = channelId,
        panelType = panelType,
        templates = templates?.mapValues {
            it.value?.mapToApi()
        }
    )
}

fun TemplateStateResponse.mapToDomain(): TemplateState {
    return TemplateState(
        messageId = messageId,
        groupId = groupId,
        name = name,
        creationDate = creationDate,
        usageRating = usageRating
    )
}

/**
 * creationDate and usageRating pass through with no conversion, so their units and ranges are
 * whatever the domain model holds.
 */
fun TemplateState.mapToApi(): TemplateStateRequest {
    return TemplateStateRequest(
        messageId = messageId,
        groupId = groupId,
        name = name,
        creationDate = creationDate,
        usageRating = usageRating
    )
}
