/*
 * Models the synced message popup and photo viewer menu settings, each part optional.
 */
package com.dalsaLix.storage.data.network.model.response.sync.context_menu

import kotlinx.serialization.Serializable

/**
 * Unlike the request form, the map values here are non-null.
 */
@Serializable
class ContextMenuStateResponse(
    val isMessagePopupAggregatorEnabled: Boolean? = null,
    val messagePopupItems: Map<String, MenuItemStateResponse>? = null,
    val photoViewerMenuItems: Map<String, MenuItemStateResponse>? = null,
)

/** A message popup or photo viewer menu item. */
@Serializable
class MenuItemStateResponse(val itemType: String, val isEnabled: Boolean)
