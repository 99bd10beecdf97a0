/*
 * Holds one filter's tab and floating-action-button settings as an immutable value, where every
 * change returns a new copy. newInstance builds the defaults, the setters derive new instances
 * from the current one, and enabledButtons reads back which button types are switched on.
 */
package com.dalsaLix.fork.model.settings.filters

import com.dalsaLix.fork.enums.FilterIconType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings

data class FilterCustomizationSettings(
    val filterId: Int,
    val tabIcon: FilterIconType?,
    val isTabHidden: Boolean,
    val buttons: Map<FloatingActionButtonType, FloatingActionButtonSettings>
) {
    fun setTabIcon(type: FilterIconType?): FilterCustomizationSettings {
        return copy(tabIcon = type)
    }

    fun setTabHidden(hidden: Boolean): FilterCustomizationSettings {
        return copy(isTabHidden = hidden)
    }

    fun toggleTabHidden(): FilterCustomizationSettings {
        return setTabHidden(!isTabHidden)
    }

    /**
     * Rewrites each stored button so it is enabled exactly when its type is in enabledButtons. An
     * empty set disables every button, and types in the set that have no entry in buttons are
     * ignored rather than added.
     */
    fun setEnabledButtons(enabledButtons: Set<FloatingActionButtonType>): FilterCustomizationSettings {
        val newButtons = buttons.toMutableMap()

        for (type in newButtons.keys) {
            // Only the values of keys already present are replaced, so the key set never changes
            // while it is being iterated. The continue only handles the nullable result of the
            // lookup.
            newButtons[type] = newButtons[type]?.setEnabled(enabledButtons.contains(type)) ?: continue
        }

        return copy(buttons = newButtons.toMap())
    }

    /**
     * Sorted in the enum's declaration order, so for a fresh newInstance the result is just
     * {CREATE_CHAT}.
     */
    val enabledButtons: Set<FloatingActionButtonType>
        get() {
            return buttons.values
                .filter { it.isEnabled }
                .map { it.buttonType }
                .toSortedSet()
        }

    companion object {
        fun newInstance(filterId: Int): FilterCustomizationSettings {
            val buttons = mutableMapOf<FloatingActionButtonType, FloatingActionButtonSettings>()

            // Adds one entry for every FloatingActionButtonType so that later setEnabledButtons
            // calls find each type. Only CREATE_CHAT starts enabled, and the tab starts visible
            // with no icon.
            for (type in FloatingActionButtonType.entries) {
                val settings = FloatingActionButtonSettings(
                    type,
                    isEnabled = type == FloatingActionButtonType.CREATE_CHAT
                )
                buttons[type] = settings
            }

            return FilterCustomizationSettings(
                filterId,
                tabIcon = null,
                isTabHidden = false,
                buttons = buttons
            )
        }
    }
}
