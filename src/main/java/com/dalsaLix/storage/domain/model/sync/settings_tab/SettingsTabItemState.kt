/*
 * One settings tab entry: its type, whether shown, and its position.
 */
package com.dalsaLix.storage.domain.model.sync.settings_tab

class SettingsTabItemState(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int,
)
