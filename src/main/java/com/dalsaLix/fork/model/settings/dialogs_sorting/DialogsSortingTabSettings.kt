/*
 * Stores one dialogs sorting tab's state immutably: setters return copies, and button enabled
 * flags are read and written as a set of types.
 */
package com.dalsaLix.fork.model.settings.dialogs_sorting

import com.dalsaLix.fork.enums.DialogsSortingTabType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings

data class DialogsSortingTabSettings(
    val tabType: DialogsSortingTabType,
    val isEnabled: Boolean,
    val order: Int,
    val buttons: Map<FloatingActionButtonType, FloatingActionButtonSettings>
) {

    /**
     * Built from each button's buttonType, not from its map key.
     */
    val enabledButtons: Set<FloatingActionButtonType>
        get() = buttons.values.filter { it.isEnabled }.map { it.buttonType }.toSet()

    fun setEnabled(isEnabled: Boolean): DialogsSortingTabSettings =
        copy(isEnabled = isEnabled)

    fun setOrder(order: Int): DialogsSortingTabSettings =
        copy(order = order)

    /**
     * Only existing keys change, so unknown types are ignored and an empty set disables every
     * button.
     */
    fun setEnabledButtons(enabledButtons: Set<FloatingActionButtonType>): DialogsSortingTabSettings {
        val newButtons = buttons.toMutableMap()

        newButtons.forEach { (type, settings) ->
            newButtons[type] = settings.setEnabled(enabledButtons.contains(type))
        }

        return copy(buttons = newButtons.toMap())
    }
}
