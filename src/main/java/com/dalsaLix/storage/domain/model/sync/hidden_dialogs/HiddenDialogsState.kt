package com.dalsaLix.storage.domain.model.sync.hidden_dialogs

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * Values are typed Any?, so each entry's type is not constrained by this class.
 */
class HiddenDialogsState(
    private var hiddenDialogs: Map<String, Any?>? = null
) : IFeatureSyncState {

    fun getHiddenDialogs(): Map<String, Any?>? {
        return hiddenDialogs
    }

    fun setHiddenDialogs(hiddenDialogs: Map<String, Any?>?) {
        this.hiddenDialogs = hiddenDialogs
    }

    /**
     * An empty map is valid; only a null map marks the state not valid.
     */
    override fun isNotValidState(): Boolean {
        return hiddenDialogs == null
    }
}
