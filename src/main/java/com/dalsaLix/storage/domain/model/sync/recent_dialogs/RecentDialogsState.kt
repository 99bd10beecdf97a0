/*
 * Holds synced recent-dialog settings: two flags, plus maps of dialog types and badges keyed by
 * name.
 */
package com.dalsaLix.storage.domain.model.sync.recent_dialogs

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class RecentDialogsState(
    var isSettingsEnabled: Boolean? = null,
    var shouldSaveArchivedDialogs: Boolean? = null,
    var dialogTypes: Map<RecentDialogTypeIdJson, RecentDialogTypeJson>? = null,
    var badges: Map<RecentDialogBadgeTypeIdJson, RecentDialogBadgeJson>? = null,
) : IFeatureSyncState {

    /**
     * True when any of the four fields is null; an empty map, or a map holding null values, still
     * counts as valid.
     */
    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null ||
            shouldSaveArchivedDialogs == null ||
            dialogTypes == null ||
            badges == null
    }
}

// The synced maps' keys (type names) and values (null for a removed entry).
typealias RecentDialogTypeIdJson = String
typealias RecentDialogTypeJson = RecentDialogTypeState?
typealias RecentDialogBadgeTypeIdJson = String
typealias RecentDialogBadgeJson = RecentDialogBadgeState?
