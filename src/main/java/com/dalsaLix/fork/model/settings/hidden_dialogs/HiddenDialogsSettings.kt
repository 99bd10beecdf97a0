/*
 * Tracks which dialogs are hidden, keyed by dialog id, plus a collapsed flag. Every mutator copies
 * the map, edits the copy and returns a new instance, so the receiver never changes.
 */
package com.dalsaLix.fork.model.settings.hidden_dialogs

import com.dalsaLix.fork.model.settings.base.ISettings

data class HiddenDialogsSettings(
    val isCollapsed: Boolean,
    val hiddenDialogs: Map<Long, HiddenDialogSettings>
) : ISettings {

    fun setCollapsed(collapsed: Boolean): HiddenDialogsSettings {
        return copy(isCollapsed = collapsed)
    }

    fun toggleCollapsed(): HiddenDialogsSettings {
        return setCollapsed(!isCollapsed)
    }

    fun addDialog(dialogId: Long): HiddenDialogsSettings {
        val newHiddenDialogs = hiddenDialogs.toMutableMap()
        // Adding an id that is already present replaces its entry with an equal one.
        newHiddenDialogs[dialogId] = HiddenDialogSettings(dialogId = dialogId)
        return copy(hiddenDialogs = newHiddenDialogs.toMap())
    }

    fun addDialogs(dialogsIds: Collection<Number>): HiddenDialogsSettings {
        val newHiddenDialogs = hiddenDialogs.toMutableMap()
        // Each Number is narrowed with toLong, so a Double id such as 5.7 is stored under 5, and
        // ids that narrow to the same value collapse into one key.
        dialogsIds.forEach { id ->
            newHiddenDialogs[id.toLong()] = HiddenDialogSettings(dialogId = id.toLong())
        }
        return copy(hiddenDialogs = newHiddenDialogs.toMap())
    }

    fun removeDialog(dialogId: Long): HiddenDialogsSettings {
        val newHiddenDialogs = hiddenDialogs.toMutableMap()
        // Removing an id that is not present changes nothing, but a new copy is still returned.
        newHiddenDialogs.remove(dialogId)
        return copy(hiddenDialogs = newHiddenDialogs.toMap())
    }

    fun removeDialogs(dialogIds: Collection<Number>): HiddenDialogsSettings {
        val newHiddenDialogs = hiddenDialogs.toMutableMap()
        dialogIds.forEach { id ->
            newHiddenDialogs.remove(id.toLong())
        }
        return copy(hiddenDialogs = newHiddenDialogs.toMap())
    }

    fun hasHiddenDialog(dialogId: Long): Boolean {
        return hiddenDialogs.containsKey(dialogId)
    }

    fun hasHiddenDialogs(): Boolean {
        return hiddenDialogs.isNotEmpty()
    }
}
