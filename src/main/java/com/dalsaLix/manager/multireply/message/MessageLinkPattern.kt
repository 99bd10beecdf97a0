/*
 * Turns a real message link into a template holding "{#}" in place of the message id.
 * buildMessageLink then fills any id into that template.
 */
package com.dalsaLix.manager.multireply.message

class MessageLinkPattern(private val messageLinkPattern: String) {

    companion object {
        /**
         * Matches only the last standalone digit run, e.g. "456" in "x/123/456".
         */
        private val LAST_ISOLATED_NUMBER_REGEX = "\\b\\d+\\b(?!.*\\b\\d+\\b)".toRegex()

        // Replaces the message id in the link with the "{#}" placeholder
        fun parse(messageId: Int, messageLink: String): MessageLinkPattern {
            return MessageLinkPattern(
                messageLink.replace(LAST_ISOLATED_NUMBER_REGEX) {
                    // If that number differs from messageId, the link stays literal, and every
                    // built link is the same.
                    if (it.value == messageId.toString()) {
                        "{#}"
                    } else {
                        it.value
                    }
                }
            )
        }
    }

    fun buildMessageLink(messageId: Int): String {
        return messageLinkPattern.replace("{#}", messageId.toString())
    }
}
