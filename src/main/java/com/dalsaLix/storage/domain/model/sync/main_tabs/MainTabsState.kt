package com.dalsaLix.storage.domain.model.sync.main_tabs

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * All fields default to null and may be set back to null, so any field may be cleared to unset. A
 * null item is a removed tab.
 */
class MainTabsState(
    var isTabBarVisible: Boolean? = null,
    var isTabTitlesHidden: Boolean? = null,
    var items: Map<String, MainTabItemState?>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return isTabBarVisible == null && isTabTitlesHidden == null && items == null
    }
}
