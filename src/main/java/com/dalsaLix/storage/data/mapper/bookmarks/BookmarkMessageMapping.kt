/*
 * Copies bookmark fields one to one between the database entity and the domain model in both
 * directions, so a new field must be added to both mappers to survive a round trip.
 */
package com.dalsaLix.storage.data.mapper.bookmarks

import com.dalsaLix.storage.data.locale.db.model.bookmarks.BookmarkMessageDbEntity
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage

fun BookmarkMessageDbEntity.mapToDomain() = BookmarkMessage(
    chatId = chatId,
    messageId = messageId,
    originalMessageId = originalMessageId,
    originalPeerId = originalPeerId,
    originalSenderId = originalSenderId
)

fun BookmarkMessage.mapToDb() = BookmarkMessageDbEntity(
    chatId = chatId,
    messageId = messageId,
    originalPeerId = originalPeerId,
    originalSenderId = originalSenderId,
    originalMessageId = originalMessageId
)
