/*
 * Holds four synced stories flags, all nullable until filled; isNotValidState reports true if any
 * one is null, so partial states count as invalid.
 */
package com.dalsaLix.storage.domain.model.sync.stories

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class StoriesState(
    var isSettingsEnabled: Boolean? = null,
    var isPanelEnabled: Boolean? = null,
    var isAvatarsEnabled: Boolean? = null,
    var isAvatarsInProfileEnabled: Boolean? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null ||
            isPanelEnabled == null ||
            isAvatarsEnabled == null ||
            isAvatarsInProfileEnabled == null
    }

}
