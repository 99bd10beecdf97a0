package com.dalsaLix.storage.domain.model.sync.group_member_actions

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * All three fields default to null, and the state is valid only once each of them is set.
 */
class GroupMemberActionsState(
    private var isSettingsEnabled: Boolean? = null,
    private var shouldOpenOnClick: Boolean? = null,
    private var items: Map<String, List<String>>? = null
) : IFeatureSyncState {

    fun isSettingsEnabled(): Boolean? {
        return isSettingsEnabled
    }

    fun setSettingsEnabled(settingsEnabled: Boolean?) {
        this.isSettingsEnabled = settingsEnabled
    }

    fun getShouldOpenOnClick(): Boolean? {
        return shouldOpenOnClick
    }

    fun setShouldOpenOnClick(shouldOpenOnClick: Boolean?) {
        this.shouldOpenOnClick = shouldOpenOnClick
    }

    fun getItems(): Map<String, List<String>>? {
        return items
    }

    fun setItems(items: Map<String, List<String>>?) {
        this.items = items
    }

    /**
     * An empty items map or empty lists count as set; only a null field fails.
     */
    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null || shouldOpenOnClick == null || items == null
    }
}
