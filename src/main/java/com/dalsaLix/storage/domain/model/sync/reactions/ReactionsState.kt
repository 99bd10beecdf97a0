package com.dalsaLix.storage.domain.model.sync.reactions

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class ReactionsState(
    var isSettingsEnabled: Boolean? = null,
    var isQuickEnabled: Boolean? = null,
    var dialogTypes: Map<ReactionsDialogTypeIdJson, ReactionsDialogTypeJson>? = null,
) : IFeatureSyncState {

    /**
     * A false flag or an empty dialogTypes map is valid. Only null marks a field as unset.
     */
    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null ||
            isQuickEnabled == null ||
            dialogTypes == null
    }

}

// The synced map's key (the dialog type name) and value (null for a removed type).
typealias ReactionsDialogTypeIdJson = String
typealias ReactionsDialogTypeJson = ReactionsDialogTypeState?
