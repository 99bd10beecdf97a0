/*
 * Settings for one topic: a name, an optional icon, a sort order, a hidden flag and member dialogs
 * keyed by dialog id. Every setter and dialog operation returns a modified copy, and the dialog
 * map is rebuilt rather than changed in place.
 */
package com.dalsaLix.fork.model.settings.topics

import com.dalsaLix.fork.enums.TopicIconType

data class TopicSettings(
    val topicId: Long,
    val name: String,
    val icon: TopicIconType?,
    val order: Int,
    val isHidden: Boolean,
    val dialogs: Map<Long, TopicDialogSettings>
) {

    // ================= TOPIC PROPERTIES =================
    fun setName(newValue: String) = copy(name = newValue)
    fun setIcon(newValue: TopicIconType?) = copy(icon = newValue)
    fun setOrder(newValue: Int) = copy(order = newValue)
    fun setHidden(isHidden: Boolean) = copy(isHidden = isHidden)

    // ================= DIALOG OPERATIONS =================

    fun addDialog(dialogId: Long): TopicSettings {
        // Putting an id that is already present replaces its entry with an equal one, so adding
        // twice has no further effect.
        return copy(
            dialogs = dialogs.toMutableMap().apply {
                put(dialogId, TopicDialogSettings(dialogId))
            }.toMap()
        )
    }

    /**
     * Replaces the whole dialog map with exactly these ids; an empty set clears it.
     */
    fun setDialogsIds(dialogsIds: Set<Long>): TopicSettings {
        return copy(
            dialogs = dialogsIds.associateWith {
                TopicDialogSettings(it)
            }
        )
    }

    /**
     * Removing an absent id returns an equivalent copy.
     */
    fun removeDialog(dialogId: Long): TopicSettings {
        return copy(
            dialogs = dialogs.toMutableMap().apply {
                remove(dialogId)
            }.toMap()
        )
    }

    fun hasDialog(dialogId: Long): Boolean {
        return dialogs.containsKey(dialogId)
    }

    // ================= QUERIES =================

    // -2 marks the "no topic" entry
    fun isNoTopic(): Boolean {
        return topicId == -2L
    }

    fun getDialogsIds(): Set<Long> {
        return dialogs.keys
    }

    companion object
}
