/*
 * Describes one saved template message. Updates go through copy, so each change yields a new value
 * and the stored one is left unchanged.
 */
package com.dalsaLix.fork.model.settings.templates

import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.now

data class TemplateSettings(
    val messageId: Int,
    val groupId: Long,
    val name: String,
    val creationDate: Long,
    val usageRating: Int
) {

    fun setName(newValue: String) = copy(
        name = newValue
    )

    fun incrementUsageRating() = copy(
        usageRating = usageRating + 1
    )

    /**
     * Templates whose groupId is zero count as standalone; all others belong to a group with
     * shared ids.
     */
    fun isSingleMessage() = groupId.isZero()

    companion object {
        // Stamps the creation time from now() and starts the rating at zero.
        fun newInstance(messageId: Int, groupId: Long, name: String) = TemplateSettings(
            messageId = messageId,
            groupId = groupId,
            name = name,
            creationDate = now(),
            usageRating = 0
        )
    }
}
