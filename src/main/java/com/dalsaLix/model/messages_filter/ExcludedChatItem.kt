/*
 * Row models for the list of chats and chat types excluded from a messages filter, each of them a
 * leaf node. Chat and User rows build a status label from the Telegram object they hold, and every
 * row carries a mutable divider flag the list can switch off.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.model.common.NoChildNode

import org.telegram.messenger.ChatObject
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC

sealed class ExcludedChatItem(
    open val id: Long,
    var isDividerVisible: Boolean = true,
) : NoChildNode() {
    /**
     * Category rows always pass -1 as their id, so every ChatType row has the same id and only
     * chatType, text and filterFlag tell two of them apart.
     */
    data class ChatType(
        val chatType: String,
        val text: String,
        val filterFlag: Int,
    ) : ExcludedChatItem(-1)

    /**
     * Used for an id that has no chat or user object behind it.
     */
    data class Unknown(override val id: Long) : ExcludedChatItem(id)
    data class Chat(
        override val id: Long,
        val chat: TLRPC.Chat,
    ) : ExcludedChatItem(id) {
        /**
         * Recomputed on each read from the current chat object.
         */
        val status: String
            get() {
                return telegramString(
                    if (ChatObject.isPublic(chat)) {
                        // Only a channel that is not a megagroup counts as a broadcast channel;
                        // megagroups and other chats get the group wording.
                        if (ChatObject.isChannel(chat) && !chat.megagroup) {
                            R.string.ChannelPublic
                        } else {
                            R.string.MegaPublic
                        }
                    }
                    else {
                        if (ChatObject.isChannel(chat) && !chat.megagroup) {
                            R.string.ChannelPrivate
                        } else {
                            R.string.MegaPrivate
                        }
                    }
                )
            }
    }

    data class User(override val id: Long, val user: TLRPC.User) : ExcludedChatItem(id) {
        val status: String
            get() {
                // The bot check runs first, so a bot that is also a contact is labelled Bot.
                if (user.bot) {
                    return telegramString(R.string.Bot)
                } else if (user.contact) {
                    return telegramString(R.string.FilterContact)
                } else {
                    return telegramString(R.string.FilterNonContact)
                }
            }
    }
}
