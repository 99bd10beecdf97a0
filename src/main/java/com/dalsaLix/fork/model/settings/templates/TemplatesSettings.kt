/*
 * Holds the templates, keyed by message id, together with a channel id and a panel type. Each
 * mutator copies the map into a mutable one, edits it, freezes it with toMap and returns a new
 * copy, so the original instance is never altered. Non-single templates that share a groupId form
 * one multi-message template. getTemplateMessageIds expands such a group into its ids, and
 * templatesByGroupedMessages collapses it to a single entry.
 */
package com.dalsaLix.fork.model.settings.templates

import com.dalsaLix.fork.enums.TemplatesPanelType
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.storage.data.utils.extentions.removeAll

data class TemplatesSettings(
    val channelId: Long,
    val panelType: TemplatesPanelType,
    val templates: Map<Int, TemplateSettings>
) : ISettings {

    fun setChannelId(channelId: Long) = copy(
        channelId = channelId
    )

    fun setPanelType(panelType: TemplatesPanelType) = copy(
        panelType = panelType
    )

    /**
     * put replaces any template already stored under messageId, which resets its rating and
     * creation date.
     */
    fun addTemplate(messageId: Int, groupId: Long, name: String) = copy(
        templates = templates.toMutableMap()
            .apply { put(messageId, TemplateSettings.newInstance(messageId, groupId, name)) }
            .toMap()
    )

    fun removeTemplates(messageIds: List<Int>) = copy(
        templates = templates.toMutableMap()
            .apply { removeAll(messageIds) }
            .toMap()
    )

    /**
     * Ids with no stored template are skipped. A repeated id is incremented once per occurrence,
     * because get reads the value that the previous put wrote.
     */
    fun incrementUsageRating(messageIds: List<Int>) = copy(
        templates = templates.toMutableMap()
            .apply {
                messageIds.forEach { messageId ->
                    get(messageId)
                        ?.incrementUsageRating()
                        ?.let { incrementedTemplate ->
                            put(messageId, incrementedTemplate)
                        }
                }
            }
            .toMap()
    )

    fun setTemplateName(messageIds: List<Int>, name: String) = copy(
        templates = templates.toMutableMap()
            .apply {
                messageIds.forEach { messageId ->
                    get(messageId)
                        ?.setName(name)
                        ?.let { template ->
                            put(messageId, template)
                        }
                }
            }
            .toMap()
    )

    /**
     * Every id gets a fresh template with the same groupId and name, and any existing entries are
     * overwritten.
     */
    fun convertToTemplate(messageIds: List<Int>, groupId: Long, name: String) = copy(
        templates = templates.toMutableMap()
            .apply {
                messageIds.forEach { messageId ->
                    put(messageId, TemplateSettings.newInstance(messageId, groupId, name))
                }
            }
            .toMap()
    )

    fun hasTemplate(messageId: Int) = templates.containsKey(messageId)

    fun getTemplate(messageId: Int) = templates[messageId]

    /**
     * Returns null for an unknown id. For ids 5 and 6 that are both in group 9, asking for 5
     * yields both ids, in map iteration order.
     */
    fun getTemplateMessageIds(messageId: Int): List<Int>? {
        val template = templates[messageId] ?: return null
        return if (template.isSingleMessage()) {
            listOf(messageId)
        } else {
            templates.values
                .filter { it.groupId == template.groupId }
                .map { it.messageId }
        }
    }

    /**
     * Standalone templates come first. Each group is then reduced to the first template met for
     * its groupId.
     */
    val templatesByGroupedMessages: List<TemplateSettings> get() {
        val singleMessages = arrayListOf<TemplateSettings>()
        val multipleMessages = arrayListOf<TemplateSettings>()
        templates.values.forEach { template ->
            if (template.isSingleMessage()) {
                singleMessages += template
            } else {
                multipleMessages += template
            }
        }
        return singleMessages + multipleMessages
            .distinctBy { it.groupId }
    }
}
