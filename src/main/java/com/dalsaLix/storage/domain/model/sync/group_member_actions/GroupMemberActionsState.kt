package com.dalsaLix.storage.domain.model.sync.group_member_actions

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/** A null item is a removed action. */
class GroupMemberActionsState(
    var isSettingsEnabled: Boolean? = null,
    var shouldOpenOnClick: Boolean? = null,
    var items: Map<String, GroupMemberActionItemState?>? = null,
) : IFeatureSyncState {

    /**
     * An empty items map counts as set; only a null field fails.
     */
    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null || shouldOpenOnClick == null || items == null
    }
}
