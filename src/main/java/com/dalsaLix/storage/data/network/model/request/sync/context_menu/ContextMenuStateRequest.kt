/*
 * Carries the message popup and photo viewer menu settings for a sync upload; each top-level field
 * is optional and defaults to null.
 */
package com.dalsaLix.storage.data.network.model.request.sync.context_menu

import kotlinx.serialization.Serializable

/**
 * Map values may be null, and kotlinx.serialization writes such an entry as a JSON null under its
 * key.
 */
@Serializable
class ContextMenuStateRequest(
    val isMessagePopupAggregatorEnabled: Boolean? = null,
    val messagePopupItems: Map<String, MenuItemStateRequest?>? = null,
    val photoViewerMenuItems: Map<String, MenuItemStateRequest?>? = null,
)

/** A message popup or photo viewer menu item. */
@Serializable
class MenuItemStateRequest(val itemType: String, val isEnabled: Boolean)
