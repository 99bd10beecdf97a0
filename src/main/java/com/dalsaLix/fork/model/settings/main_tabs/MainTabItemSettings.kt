/*
 * Immutable settings for one main tab: its type, enabled flag and sort position, with setters that
 * return copies.
 */
package com.dalsaLix.fork.model.settings.main_tabs

import com.dalsaLix.fork.enums.MainTabType

data class MainTabItemSettings(
    val itemType: MainTabType,
    val isEnabled: Boolean,
    val order: Int
) {
    fun setEnabled(value: Boolean): MainTabItemSettings = copy(isEnabled = value)
    fun setOrder(value: Int): MainTabItemSettings = copy(order = value)
}
