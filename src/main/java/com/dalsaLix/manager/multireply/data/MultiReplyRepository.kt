package com.dalsaLix.manager.multireply.data

import com.dalsaLix.manager.multireply.message.MessageLinkPattern
import io.reactivex.Single
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC

/**
 * Where [com.dalsaLix.manager.multireply.MultiReplyInteractor] gets the link form of a chat's
 * messages: the messenger exports the link of one message, and its id becomes the placeholder.
 */
class MultiReplyRepository {

    fun getMessageLinkPattern(messageId: Int, chat: TLRPC.Chat): Single<MessageLinkPattern> = Single.create { emitter ->
        val request = TLRPC.TL_channels_exportMessageLink().apply {
            channel = MessagesController.getInputChannel(chat)
            id = messageId
        }
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request) { response, error ->
            if (response is TLRPC.TL_exportedMessageLink) {
                emitter.onSuccess(MessageLinkPattern.parse(messageId, response.link))
            } else {
                emitter.tryOnError(IllegalStateException("message link not exported: ${error?.text}"))
            }
        }
    }
}
