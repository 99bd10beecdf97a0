/*
 * Immutable state for one settings-tab item: its enabled flag and sort position, changed only
 * through copies.
 */
package com.dalsaLix.fork.model.settings.settings_tab

import com.dalsaLix.fork.enums.SettingsTabItemType

data class SettingsTabItemSettings(
    val itemType: SettingsTabItemType,
    val isEnabled: Boolean,
    val order: Int,
) {
    fun setEnabled(isEnabled: Boolean) = copy(isEnabled = isEnabled)
    /**
     * Order is not checked for range or uniqueness; reorderItems passes list indices here.
     */
    fun setOrder(order: Int) = copy(order = order)
}
