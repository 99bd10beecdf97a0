package com.dalsaLix.storage.domain.model.sync.quick_actions

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class QuickActionsState(
    var ownActions: Map<SwipeGestureIdJson, String>? = null,
    var otherActions: Map<SwipeGestureIdJson, String>? = null,
    var disabledOwnGestures: List<SwipeGestureIdJson>? = null,
    var disabledOtherGestures: List<SwipeGestureIdJson>? = null,
) : IFeatureSyncState {

    /**
     * Every field defaults to null, so a default-constructed state reports invalid until all four
     * maps and lists are assigned.
     */
    override fun isNotValidState(): Boolean {
        return ownActions == null ||
            otherActions == null ||
            disabledOwnGestures == null ||
            disabledOtherGestures == null
    }
}

// A gesture's name, as the synced maps and lists key it; each gesture maps to one action name.
typealias SwipeGestureIdJson = String
