package com.dalsaLix.model.chat

import org.telegram.tgnet.TLRPC

/** Where a bookmarked message was saved from, as the messenger's peers. */
data class BookmarkMessageSourceData(
    val messageId: Int,
    val originalMessageId: Int,
    val originalPeerId: TLRPC.Peer,
    val originalSenderId: TLRPC.Peer?,
)
