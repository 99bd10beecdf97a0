/*
 * Turns a stored bookmark into Telegram source data, or null when its original peer cannot be
 * resolved.
 */
package com.dalsaLix.mapper.chat

import com.dalsaLix.model.chat.BookmarkMessageSourceData
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage

import org.telegram.messenger.DialogObject
import org.telegram.tgnet.TLRPC

fun BookmarkMessage.mapToTelegramReadyData(): BookmarkMessageSourceData? {
    // The elvis return exits the whole function, while a null sender peer is simply passed
    // through.
    return BookmarkMessageSourceData(
        messageId = messageId,
        originalMessageId = originalMessageId,
        originalPeerId = DialogObject.getPeerFromBotApiId(originalPeerId)
            ?: return null,
        originalSenderId = DialogObject.getPeerFromBotApiId(originalSenderId)
    )
}
