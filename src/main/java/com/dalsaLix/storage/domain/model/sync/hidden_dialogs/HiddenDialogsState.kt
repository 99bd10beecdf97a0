package com.dalsaLix.storage.domain.model.sync.hidden_dialogs

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/** Keyed by dialog id; a null entry is a dialog no longer hidden. */
class HiddenDialogsState(
    var hiddenDialogs: Map<Long, HiddenDialogState?>? = null,
) : IFeatureSyncState {

    /**
     * An empty map is valid; only a null map marks the state not valid.
     */
    override fun isNotValidState(): Boolean {
        return hiddenDialogs == null
    }
}
