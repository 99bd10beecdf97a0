package com.dalsaLix.utils.export

import org.telegram.messenger.MessageObject

/**
 * The text of a service message (a member joined, the title changed ...) as the chat shows it.
 */
object ChatHistoryServiceMessageRenderer {

    @JvmStatic
    fun render(messageObject: MessageObject): String =
        messageObject.messageText?.toString()?.takeIf { it.isNotEmpty() }
            ?: messageObject.messageOwner?.action?.title.orEmpty()
}
