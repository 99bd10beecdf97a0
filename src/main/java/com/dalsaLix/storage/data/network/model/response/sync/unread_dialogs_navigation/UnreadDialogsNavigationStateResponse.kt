/*
 * Serializable unread-dialog navigation state; dialogTypes maps each dialog type name straight to
 * a boolean flag.
 */
package com.dalsaLix.storage.data.network.model.response.sync.unread_dialogs_navigation

import kotlinx.serialization.Serializable

@Serializable
class UnreadDialogsNavigationStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val shouldNavigateToArchive: Boolean? = null,
    val dialogTypes: Map<String, Boolean>? = null,
)
