/*
 * Models the rows of the AI chat list for a diffing adapter. Each subclass passes its
 * SimpleChatAdapter.ViewType ordinal as the item's view type and defines two things: when two rows
 * are the same row, and when that row needs rebinding.
 */
package com.dalsaLix.ui.ai.chat

import org.telegram.messenger.MessageObject
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

sealed class AiChatMessageItem(
    private val itemType: SimpleChatAdapter.ViewType
) : Item(itemType.ordinal, false) {

    class Message(
        val messageObject: MessageObject,
    ) : AiChatMessageItem(SimpleChatAdapter.ViewType.MESSAGE) {

        override fun isSameItem(item: Item): Boolean =
            item is Message && item.messageObject.id == messageObject.id

        /**
         * Content matches only if the other item lacks forceUpdate and its loading state,
         * displayed text, raw message and send-error state are all equal. A set forceUpdate on the
         * other item therefore always makes this row rebind.
         */
        override fun isSameContent(item: Item): Boolean {
            if (item !is Message) return false
            return !item.messageObject.forceUpdate &&
                item.messageObject.isFlickerLoading == messageObject.isFlickerLoading &&
                item.messageObject.messageText == messageObject.messageText &&
                item.messageObject.messageOwner.message == messageObject.messageOwner.message &&
                item.messageObject.isSendError() == messageObject.isSendError()
        }
    }

    class Action(
        val id: Int,
        val text: String,
        val isClickable: Boolean,
    ) : AiChatMessageItem(SimpleChatAdapter.ViewType.ACTION) {

        /**
         * Actions are matched as the same row by id, and as the same content by text.
         */
        override fun isSameItem(item: Item): Boolean =
            item is Action && item.id == id

        override fun isSameContent(item: Item): Boolean =
            item is Action && item.text == text
    }

    object Empty : AiChatMessageItem(SimpleChatAdapter.ViewType.EMPTY) {

        override fun isSameItem(item: Item): Boolean =
            item is Empty

        override fun isSameContent(item: Item): Boolean =
            item is Empty
    }
}
