/*
 * Moves bookmark sync state between network and domain models by copying the four message ids
 * field by field. It also links each synced entry to the domain BookmarkMessage, which
 * additionally holds the chat id.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.bookmarks.BookmarkedMessageRequest
import com.dalsaLix.storage.data.network.model.request.sync.bookmarks.BookmarksStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.bookmarks.BookmarksStateResponse
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.model.sync.bookmarks.BookmarkedMessageState
import com.dalsaLix.storage.domain.model.sync.bookmarks.BookmarksState

fun BookmarksStateResponse.mapToDomain() = BookmarksState(
    peerId = peerId,
    bookmarkedMessages = bookmarkedMessages.map {
        BookmarkedMessageState(
            messageId = it.messageId,
            originalMessageId = it.originalMessageId,
            originalPeerId = it.originalPeerId,
            originalSenderId = it.originalSenderId
        )
    }
)

fun BookmarksState.mapToApi() = BookmarksStateRequest(
    peerId = peerId,
    bookmarkedMessages = bookmarkedMessages.map {
        BookmarkedMessageRequest(
            messageId = it.messageId,
            originalMessageId = it.originalMessageId,
            originalPeerId = it.originalPeerId,
            originalSenderId = it.originalSenderId
        )
    }
)

/**
 * The sync entry has no chat id of its own, so the caller must pass the peerId of the enclosing
 * BookmarksState.
 */
fun BookmarkedMessageState.mapToDomain(peerId: Long) = BookmarkMessage(
    chatId = peerId,
    messageId = messageId,
    originalMessageId = originalMessageId,
    originalPeerId = originalPeerId,
    originalSenderId = originalSenderId,
)

/**
 * The chat id is dropped here, so the caller must place the result in the BookmarksState of the
 * matching peer.
 */
fun BookmarkMessage.mapToSyncState() = BookmarkedMessageState(
    messageId = messageId,
    originalMessageId = originalMessageId,
    originalPeerId = originalPeerId,
    originalSenderId = originalSenderId,
)
