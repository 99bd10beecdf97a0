/*
 * Converts AI bot chat commands from network responses into domain actions, and domain actions
 * into stored entities, copying the same eight fields each way.
 */
package com.dalsaLix.storage.data.mapper.ai.bot

import com.dalsaLix.storage.data.locale.prefs.model.ai.AiChatActionPrefEntity
import com.dalsaLix.storage.data.network.model.response.ai.bot.AiBotChatCommandResponse
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction

fun List<AiBotChatCommandResponse>.mapToDomain(): List<AiBotChatAction> = map {
    // The arguments are positional, so their order must follow AiBotChatAction's constructor.
    AiBotChatAction(it.id, it.iconUrl, it.messageActionIconUrl, it.isMessageAction, it.isPrompt, it.command, it.title, it.description)
}

fun AiBotChatAction.mapToPrefEntity() = AiChatActionPrefEntity(
    id = id,
    iconUrl = iconUrl,
    messageActionIconUrl = messageActionIconUrl,
    isMessageAction = isMessageAction,
    isPrompt = isPrompt,
    command = command,
    title = title,
    description = description,
)
