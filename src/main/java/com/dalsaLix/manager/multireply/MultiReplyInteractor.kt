/*
 * Builds one rich-text reply that quotes several messages. The repository gives a link pattern,
 * derived from the first message and the chat. For each distinct message or album, buildQuote
 * makes a bold sender line and a shortened one-line body. The body links to that message, and the
 * whole block sits in a quote span. The list must not be empty, because first() throws on an empty
 * list.
 */
package com.dalsaLix.manager.multireply

import android.text.SpannableStringBuilder

import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.manager.multireply.data.MultiReplyRepository
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.utils.extentions.common.append
import com.dalsaLix.utils.extentions.common.capitalizeOnlyFirstSymbol
import com.dalsaLix.utils.extentions.common.ellipsize
import com.dalsaLix.utils.extentions.common.setSpan
import com.dalsaLix.utils.extentions.common.toSingleLine
import com.dalsaLix.utils.extentions.model.telegram.safeUserName

import io.reactivex.Single

import org.telegram.messenger.ChatObject
import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Components.QuoteSpan
import org.telegram.ui.Components.TextStyleSpan
import org.telegram.ui.Components.URLSpanReplacement
import org.telegram.ui.Components.URLSpanUserMention

class MultiReplyInteractor(
    private val multiReplyRepository: MultiReplyRepository
) {

    companion object {
        private const val QUOTE_MESSAGE_MIN_LENGTH = 60
    }

    fun getMultiReplyText(
        messages: List<MessageObject>,
        chat: TLRPC.Chat
    ): Single<Result<SpannableStringBuilder>> {
        // The pattern is fetched once, and each message's link is made by putting that message's
        // id into it.
        return multiReplyRepository.getMessageLinkPattern(messages.first().id, chat).map { pattern ->
            val messageText = SpannableStringBuilder()
            // Messages of one album are quoted only once
            val quotedMessages = messages
                .distinctBy { if (it.groupId.isZero) it.id.toLong() else it.groupId }
            // Each quote ends with a newline, and a blank line goes only between quotes, so two
            // quotes give "Q1\n\nQ2\n".
            quotedMessages
                .forEach {
                    messageText.append(it.buildQuote(pattern.buildMessageLink(it.id)))
                    messageText.append('\n')
                    if (it != quotedMessages.last()) {
                        messageText.append('\n')
                    }
                }
            return@map Result.success(messageText)
        }
    }

    /**
     * Returns a sender line, then a body line that links to messageLink.
     */
    private fun MessageObject.buildQuote(messageLink: String): CharSequence {
        val messageQuote = SpannableStringBuilder()

        val fromPeer = this.fromPeerObject
        if (fromPeer is TLRPC.User) {
            // A user with a username shows as "@name"; otherwise "ID 42" is shown with a mention
            // span carrying the id 42.
            if (fromPeer.safeUserName.isNotEmpty()) {
                messageQuote.append("@" + fromPeer.safeUserName)
            } else {
                messageQuote.append(
                    "ID " + fromPeer.id,
                    URLSpanUserMention(fromPeer.id.toString(), 1)
                )
            }
        } else if (fromPeer is TLRPC.Chat) {
            val chatId = this.chatId
            val chatObject = fromPeer as TLRPC.Chat
            messageQuote.apply {
                // The post author signature is used only for a megagroup sender whose id, negated,
                // equals the message's chat id.
                if (ChatObject.isMegagroup(chatObject) && this@buildQuote.messageOwner.post_author != null && chatId == -this@buildQuote.fromChatId) {
                    append(this@buildQuote.messageOwner.post_author.toSingleLine())
                } else {
                    // A non-null rank wins; an empty rank falls back to the localized admin label.
                    val rank = this@buildQuote.currentAccount.messagesController().getAdminRank(chatId, chatObject.id)
                    var name: CharSequence?
                    if (rank != null) {
                        name = if (rank.isEmpty()) {
                            telegramString(R.string.ChatAdmin).capitalizeOnlyFirstSymbol()
                        }  else {
                            rank
                        }
                    } else {
                        // With no rank, "@username" is used if set, else the chat title.
                        name = chatObject.username
                        if (name.isNullOrEmpty()) {
                            name = chatObject.title
                        } else {
                            name = "@" + chatObject.username
                        }
                    }
                    append(name)
                }
            }
        }

        // Set while the builder holds only the sender name, before the newline and body are added.
        messageQuote.setSpan(TextStyleSpan(TextStyleSpan.TextStyleRun(TextStyleSpan.FLAG_STYLE_BOLD)))
        messageQuote.append("\n")

        // A caption takes priority over the message text.
        val message = caption ?: messageText
        messageQuote.append(
            message.ellipsize(QUOTE_MESSAGE_MIN_LENGTH).toSingleLine(),
            URLSpanReplacement(messageLink).apply { setInMultiReply(true) }
        )

        // The quote span covers the whole block, sender line included.
        QuoteSpan.putQuote(messageQuote, 0, messageQuote.length, true)

        return messageQuote
    }
}
