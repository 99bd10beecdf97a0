/*
 * Holds the synced settings for unread-dialog navigation; all three fields are mutable and start
 * null.
 */
package com.dalsaLix.storage.domain.model.sync.unread_dialogs_navigation

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class UnreadDialogsNavigationState(
    var isSettingsEnabled: Boolean? = null,
    var shouldNavigateToArchive: Boolean? = null,
    var dialogTypes: Map<String, Boolean>? = null,
) : IFeatureSyncState {

    /**
     * Invalid while any field is still null, so a default-constructed instance is always invalid.
     */
    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null
                || shouldNavigateToArchive == null
                || dialogTypes == null
    }
}
