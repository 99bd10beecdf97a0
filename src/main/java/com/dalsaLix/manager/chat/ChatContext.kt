package com.dalsaLix.manager.chat

import com.dalsaLix.storage.domain.model.chat.PeerType
import org.telegram.messenger.MessagesController
import org.telegram.tgnet.TLRPC

/**
 * What a chat's presenters know of their chat; [ChatContextManager] holds it, and they take it on
 * by delegation.
 */
interface ChatContext {
    val dialogId: Long
    val messagesController: MessagesController
    val peerType: PeerType
    val chat: TLRPC.Chat?
    val canSendMessage: Boolean
    val isChannel: Boolean
    fun isNoForwardsChat(): Boolean
}
