/*
 * Models one AI chat reply as its text, a lifecycle status and the id of a following answer.
 * Equality, hashing and printing use all four fields, including the private id.
 */
package com.dalsaLix.storage.domain.model.ai.chat

import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase

class AiChatAnswer(
    val text: String,
    private val id: String,
    val status: Status,
    val nextAnswerId: String?
) {
    /**
     * isFinal is true only for COMPLETED, INTERRUPTED and FAILED, while CREATED and PROGRESS keep
     * the default false.
     */
    enum class Status(val isFinal: Boolean = false) {
        CREATED,
        PROGRESS,
        COMPLETED(true),
        INTERRUPTED(true),
        FAILED(true);

        companion object {
            /**
             * Returns the first entry whose name matches by equalsIgnoreCase. Any unmatched name
             * yields FAILED, so an unknown status is treated as final.
             */
            fun getByName(name: String) = entries.firstOrNull { it.name.equalsIgnoreCase(name) } ?: FAILED
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiChatAnswer) return false

        if (text != other.text) return false
        if (id != other.id) return false
        if (status != other.status) return false
        if (nextAnswerId != other.nextAnswerId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (nextAnswerId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AiChatAnswer(text=$text, id=$id, status=$status, nextAnswerId=$nextAnswerId)"
    }
}
