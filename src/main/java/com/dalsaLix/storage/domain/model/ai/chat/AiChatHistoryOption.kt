/*
 * Describes one history entry as an id, name, icon URL and message count, with equality written
 * out by hand over those four fields.
 */
package com.dalsaLix.storage.domain.model.ai.chat

class AiChatHistoryOption(
    val id: String,
    val name: String,
    val iconUrl: String,
    val messagesCount: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiChatHistoryOption) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (iconUrl != other.iconUrl) return false
        if (messagesCount != other.messagesCount) return false

        return true
    }

    /**
     * Folds the same four fields that equals compares, multiplying by 31 at each step, so equal
     * options always hash equally.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + iconUrl.hashCode()
        result = 31 * result + messagesCount.hashCode()
        return result
    }

    override fun toString(): String {
        return "AiChatHistoryOption(id=$id, name=$name, iconUrl=$iconUrl, messagesCount=$messagesCount)"
    }
}
