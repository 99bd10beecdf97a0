/*
 * Builds MiniApp domain objects from catalog responses and from bot info. Catalog responses keep
 * their id, launch link, bot username and pin flag. Title, description and bot user come from
 * TelegramMiniAppInfo when it is given. Recent entries from the database are turned into bot info
 * first and then into a MiniApp with an id from generateUuid() and an empty launch link, keeping
 * their last-used time.
 */
package com.dalsaLix.storage.data.mapper.mini_apps

import com.dalsaLix.storage.data.locale.db.model.mini_apps.RecentMiniAppDbEntity
import com.dalsaLix.storage.data.network.model.response.mini_apps.MiniAppResponse
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.model.chat.TelegramMiniAppInfo
import com.dalsaLix.storage.domain.model.mini_apps.MiniApp

/**
 * Without bot info, title and description are empty strings, lastUsed is 0 and botUser is a bare
 * placeholder object.
 */
internal fun MiniAppResponse.mapToDomain(
    isEnabled: Boolean,
) = MiniApp(
    id = id,
    launchLink = launchLink,
    botUsername = botUsername,
    title = "",
    description = "",
    lastUsed = 0L,
    botUser = Any(),
    isEnabled = isEnabled,
    isPinned = isPinned,
)

internal fun MiniAppResponse.mapToDomain(
    telegramMiniAppInfo: TelegramMiniAppInfo,
    isEnabled: Boolean,
) = MiniApp(
    id = id,
    launchLink = launchLink,
    botUsername = botUsername,
    title = telegramMiniAppInfo.title,
    description = telegramMiniAppInfo.description,
    lastUsed = 0L,
    botUser = telegramMiniAppInfo.botUser,
    isEnabled = isEnabled,
    isPinned = isPinned,
)

/**
 * A catalog entry as the repository builds it: enabled, with or without the bot's info.
 */
@JvmName("mapResponseToDomain")
internal fun mapToDomain(response: MiniAppResponse, fetchInfoMissing: Boolean) =
    response.mapToDomain(isEnabled = true).copy(fetchInfoMissing = fetchInfoMissing)

/**
 * Same as the overload above but with title, description and bot user taken from the info. Both
 * JvmName wrappers force isEnabled to true.
 */
@JvmName("mapResponseWithInfoToDomain")
internal fun mapToDomain(response: MiniAppResponse, telegramMiniAppInfo: TelegramMiniAppInfo, fetchInfoMissing: Boolean) =
    response.mapToDomain(telegramMiniAppInfo, isEnabled = true).copy(fetchInfoMissing = fetchInfoMissing)

/**
 * The row's title, description and username, plus the caller's botUser, become a
 * TelegramMiniAppInfo, and the row's lastUsed is passed through.
 */
internal fun RecentMiniAppDbEntity.mapToDomainFromBotUser(botUser: Any) =
    TelegramMiniAppInfo(
        title = title,
        description = description,
        botUser = botUser,
        botUsername = botUsername,
    ).mapToMiniApp(lastUsed)

/**
 * The id is requested from generateUuid() on every call, launchLink is left empty and isEnabled is
 * always true; lastUsed defaults to 0.
 */
internal fun TelegramMiniAppInfo.mapToMiniApp(lastUsed: Long = 0) = MiniApp(
    id = generateUuid(),
    launchLink = "",
    botUsername = botUsername,
    title = title,
    description = description,
    lastUsed = lastUsed,
    botUser = botUser,
    isEnabled = true,
)
