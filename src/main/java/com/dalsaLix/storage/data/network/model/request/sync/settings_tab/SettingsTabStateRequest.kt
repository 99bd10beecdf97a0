/*
 * Sends the settings tab's item list, where each item carries its type, visibility and position.
 */
package com.dalsaLix.storage.data.network.model.request.sync.settings_tab

import kotlinx.serialization.Serializable

/** The settings tab's items, by item type. */
@Serializable
data class SettingsTabStateRequest(
    val items: Map<String, SettingsTabItemStateRequest?>? = null,
)

/**
 * order is an Int with no bounds checked in this class.
 */
@Serializable
data class SettingsTabItemStateRequest(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int,
)
