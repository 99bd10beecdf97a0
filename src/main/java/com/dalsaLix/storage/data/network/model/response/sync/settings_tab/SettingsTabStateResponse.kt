/*
 * Decodes the settings tab's items; each item requires its type, enabled flag and order, and
 * decoding fails when one is missing.
 */
package com.dalsaLix.storage.data.network.model.response.sync.settings_tab

import kotlinx.serialization.Serializable

/** The settings tab's items, by item type. */
@Serializable
data class SettingsTabStateResponse(
    val items: Map<String, SettingsTabItemStateResponse>? = null,
)

@Serializable
data class SettingsTabItemStateResponse(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int,
)
