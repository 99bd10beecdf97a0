/*
 * Serializable recent-dialogs sync state: optional top-level flags and two maps of on/off entries,
 * one keyed per dialog type and one per badge type. Each entry requires both of its fields, so a
 * partial entry fails decoding.
 */
package com.dalsaLix.storage.data.network.model.response.sync.recent_dialogs

import kotlinx.serialization.Serializable

@Serializable
data class RecentDialogsStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val shouldSaveArchivedDialogs: Boolean? = null,
    val dialogTypes: Map<String, RecentDialogTypeStateResponse>? = null,
    val badges: Map<String, RecentDialogBadgeStateResponse>? = null,
)

@Serializable
data class RecentDialogTypeStateResponse(
    val dialogType: String,
    val isEnabled: Boolean,
)

@Serializable
data class RecentDialogBadgeStateResponse(
    val badgeType: String,
    val isEnabled: Boolean,
)
