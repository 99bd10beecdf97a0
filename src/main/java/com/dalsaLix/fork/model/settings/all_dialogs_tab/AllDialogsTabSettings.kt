/*
 * Holds the all-dialogs tab options: two boolean flags and floating action buttons keyed by type.
 * Every mutator returns a copy, and the toggles reuse the setters.
 */
package com.dalsaLix.fork.model.settings.all_dialogs_tab

import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings

data class AllDialogsTabSettings(
    val isSettingsEnabled: Boolean,
    val isIconEnabled: Boolean,
    val buttons: Map<FloatingActionButtonType, FloatingActionButtonSettings>,
) : ISettings {
    fun setSettingsEnabled(isEnabled: Boolean) = copy(isSettingsEnabled = isEnabled)

    fun toggleSettingsEnabled() = setSettingsEnabled(!isSettingsEnabled)

    fun setIconEnabled(isEnabled: Boolean) = copy(isIconEnabled = isEnabled)

    fun toggleIconEnabled() = setIconEnabled(!isIconEnabled)

    fun setEnabledButtons(enabledButtons: Set<FloatingActionButtonType>): AllDialogsTabSettings {
        val newButtonsMapValues = buttons.toMutableMap().apply {
            // Only types already in the map are updated: a type in enabledButtons with no entry is
            // ignored, and every other entry gets setEnabled(false).
            keys.forEach { buttonType -> get(buttonType)?.let { put(buttonType, it.setEnabled(enabledButtons.contains(buttonType))) } }
        }
        return copy(buttons = newButtonsMapValues.toMap())
    }

    /**
     * Entries in map replace existing ones of the same type, and new types are added.
     */
    fun mergeButtons(map: Map<FloatingActionButtonType, FloatingActionButtonSettings>) =
        copy(buttons = buttons + map)

    /**
     * Recomputed on each read from buttons whose isEnabled is true.
     */
    val enabledButtons get() = buttons.values.filter { it.isEnabled }.map { it.buttonType }.toSet()
}
