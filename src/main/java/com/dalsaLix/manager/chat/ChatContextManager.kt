/*
 * Derives chat facts for one dialog id: the peer type is computed at construction, while the chat
 * object, send permission and channel flag are each computed on first read through unsafeLazy.
 */
package com.dalsaLix.manager.chat

import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.model.chat.PeerType

import org.telegram.messenger.ChatObject
import org.telegram.messenger.DialogObject
import org.telegram.messenger.MessagesController
import org.telegram.tgnet.TLRPC

class ChatContextManager(
    override val dialogId: Long,
    telegramControllersGateway: TelegramControllersGateway
) : ChatContext {

    override val messagesController: MessagesController = telegramControllersGateway.getMessagesController()

    override val peerType: PeerType = if (DialogObject.isUserDialog(dialogId)) {
        PeerType.USER
    } else {
        // Group and channel dialog ids are negated chat ids, so negating again gives the chat id;
        // a chat not found falls back to CHAT.
        messagesController.getChat(-dialogId).let { chat ->
            if (chat?.isChannel == true) PeerType.CHANNEL else PeerType.CHAT
        }
    }

    override val chat: TLRPC.Chat? by unsafeLazy {
        if (peerType != PeerType.USER) {
            messagesController.getChat(-dialogId)
        } else {
            null
        }
    }

    override val canSendMessage: Boolean by unsafeLazy {
        // Users always count as able to send; other peers defer to ChatObject.canSendMessages on
        // the lazily loaded chat.
        peerType == PeerType.USER || ChatObject.canSendMessages(chat)
    }

    override val isChannel: Boolean by unsafeLazy {
        peerType == PeerType.CHANNEL
    }

    override fun isNoForwardsChat(): Boolean {
        return messagesController.isPeerNoForwards(dialogId)
    }

}
