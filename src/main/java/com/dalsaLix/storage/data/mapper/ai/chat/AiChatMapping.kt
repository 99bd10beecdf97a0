/*
 * Converts AI chat network responses into domain models, domain settings and history options into
 * stored entities, and domain settings and history context into requests. Stored options carry the
 * same fields as their response form. Domain groups are keyed by AiChatSettingsGroupType, while
 * stored groups hold that type's name as a string.
 */
package com.dalsaLix.storage.data.mapper.ai.chat

import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatHistoryOptionPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatSettingsOptionPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatSettingsOptionsGroupPrefEntity
import com.dalsaLix.storage.data.mapper.ai.summary.mapAnyAuthorMessageToRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatHistoryRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatSettingsRequest
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatGetAnswerResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsHistoryOptionResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsOptionResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsOptionsResponse
import com.dalsaLix.storage.domain.model.ai.chat.AiChatAnswer
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryContext
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryOption
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettings
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsGroupType
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsOption

/**
 * The status arrives as a name and is turned into an AiChatAnswer.Status through getByName; the
 * text, the id and the id of the next answer are copied.
 */
fun AiChatGetAnswerResponse.mapToDomain() = AiChatAnswer(
    text = text,
    id = id,
    status = AiChatAnswer.Status.getByName(status),
    nextAnswerId = nextAnswerId,
)

/** Groups of unknown names are left out. */
fun AiChatSettingsOptionsResponse.mapToDomain(): Map<AiChatSettingsGroupType, List<AiChatSettingsOption>> =
    groups.mapNotNull { (name, options) ->
        AiChatSettingsGroupType.getByName(name)?.let { it to options.map(AiChatSettingsOptionResponse::mapToDomain) }
    }.toMap()

/**
 * A positional copy, so the argument order must follow AiChatSettingsOption's constructor.
 */
fun AiChatSettingsOptionResponse.mapToDomain() = AiChatSettingsOption(id, name, iconUrl, isDefault, isPremiumLocked)

fun AiChatSettingsHistoryOptionResponse.mapToDomain() = AiChatHistoryOption(id, name, iconUrl, messagesCount)

/**
 * The key type is a star, so each key is checked: keys that are not an AiChatSettingsGroupType are
 * skipped, and each kept group is stored under its name. A map with one group key and one String
 * key gives a one-element list.
 */
fun Map<*, List<AiChatSettingsOption>>.mapToPrefEntity(): List<AiChatSettingsOptionsGroupPrefEntity> =
    mapNotNull { (type, options) ->
        (type as? AiChatSettingsGroupType)?.let { group ->
            AiChatSettingsOptionsGroupPrefEntity(
                type = group.name,
                options = options.map { AiChatSettingsOptionPrefEntity(it.id, it.name, it.iconUrl, it.isDefault, it.isPremiumLocked) },
            )
        }
    }

/**
 * Gives one entity per option, in list order; an empty list stays empty.
 */
fun List<AiChatHistoryOption>.mapToPrefEntity(): List<AiChatHistoryOptionPrefEntity> =
    map { AiChatHistoryOptionPrefEntity(it.id, it.name, it.iconUrl, it.messagesCount) }

fun AiChatSettings.mapToRequest() = AiChatSettingsRequest(modelType, roleType, interactionType)

/**
 * Messages keep their order and each goes through the summary mapper's
 * mapAnyAuthorMessageToRequest.
 */
fun AiChatHistoryContext.mapToRequest() = AiChatHistoryRequest(
    dialogId = dialogId,
    title = title,
    description = description,
    messages = messages.map { it.mapAnyAuthorMessageToRequest() },
)
