/*
 * Sends the unread dialogs navigation settings, with a plain Boolean per dialog type rather than a
 * nested state object.
 */
package com.dalsaLix.storage.data.network.model.request.sync.unread_dialogs_navigation

import kotlinx.serialization.Serializable

@Serializable
class UnreadDialogsNavigationStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val shouldNavigateToArchive: Boolean? = null,
    val dialogTypes: Map<String, Boolean>? = null,
)
