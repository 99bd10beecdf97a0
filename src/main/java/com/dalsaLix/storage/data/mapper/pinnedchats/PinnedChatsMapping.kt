/*
 * Maps pinned chats from the network response either into a stored preferences entity or straight
 * to the domain model, and maps stored entities to the domain model. Both domain paths pass the
 * same six fields to one shared builder, so a chat maps the same way whether it came from the
 * network or from preferences. The preferences entity keeps the raw nullable strings, including
 * the unparsed click action. Parsing and defaulting happen only when PinnedChat is built.
 */
package com.dalsaLix.storage.data.mapper.pinnedchats

import com.dalsaLix.storage.data.locale.prefs.model.pinnedchats.PinnedChatPrefEntity
import com.dalsaLix.storage.data.network.model.response.pinnedchats.PinnedChatItemResponse
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionType
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat

internal fun PinnedChatItemResponse.mapToPrefEntity() = PinnedChatPrefEntity(
    chatId = chatId,
    username = username,
    titleOverride = titleOverride,
    descriptionOverride = descriptionOverride,
    url = url,
    clickActionType = clickActionType,
)

internal fun PinnedChatItemResponse.mapToDomain() = mapToPinnedChat(
    chatId = chatId,
    username = username,
    titleOverride = titleOverride,
    descriptionOverride = descriptionOverride,
    url = url,
    clickActionType = clickActionType,
)

internal fun PinnedChatPrefEntity.mapToDomain() = mapToPinnedChat(
    chatId = chatId,
    username = username,
    titleOverride = titleOverride,
    descriptionOverride = descriptionOverride,
    url = url,
    clickActionType = clickActionType,
)

private fun mapToPinnedChat(
    chatId: Long,
    username: String?,
    titleOverride: String?,
    descriptionOverride: String?,
    url: String?,
    clickActionType: String?,
): PinnedChat {
    // A subscribe-channel action marks a channel; the pinned chat is then joined as one.
    val clickAction = AdvertisementClickActionType.fromRawValue(clickActionType)
    // A null username becomes an empty string, while the overrides and url stay null when absent.
    return PinnedChat(
        chatId = chatId,
        username = username.orEmpty(),
        titleOverride = titleOverride,
        descriptionOverride = descriptionOverride,
        url = url,
        clickActionType = clickAction,
        isChannel = clickAction == AdvertisementClickActionType.SUBSCRIBE_CHANNEL,
    )
}
