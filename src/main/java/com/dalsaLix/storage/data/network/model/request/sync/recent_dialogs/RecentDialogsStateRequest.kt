/*
 * Sends recent dialogs settings: two switches plus maps of per-dialog-type and per-badge states.
 * Both entry types pair a string type with an enabled flag.
 */
package com.dalsaLix.storage.data.network.model.request.sync.recent_dialogs

import kotlinx.serialization.Serializable

/**
 * Either map may be null as a whole, and each map's values may be null too.
 */
@Serializable
data class RecentDialogsStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val shouldSaveArchivedDialogs: Boolean? = null,
    val dialogTypes: Map<String, RecentDialogTypeStateRequest?>? = null,
    val badges: Map<String, RecentDialogBadgeStateRequest?>? = null,
)

@Serializable
data class RecentDialogTypeStateRequest(
    val dialogType: String,
    val isEnabled: Boolean,
)

@Serializable
data class RecentDialogBadgeStateRequest(
    val badgeType: String,
    val isEnabled: Boolean,
)
