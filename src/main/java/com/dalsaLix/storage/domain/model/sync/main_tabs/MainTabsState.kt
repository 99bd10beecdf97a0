package com.dalsaLix.storage.domain.model.sync.main_tabs

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * All fields default to null and every setter accepts null, so any field may be cleared back to
 * unset.
 */
class MainTabsState(
    private var isTabBarVisible: Boolean? = null,
    private var isTabTitlesHidden: Boolean? = null,
    private var items: Map<String, MainTabItemState>? = null
) : IFeatureSyncState {

    fun isTabBarVisible(): Boolean? {
        return isTabBarVisible
    }

    fun setTabBarVisible(tabBarVisible: Boolean?) {
        this.isTabBarVisible = tabBarVisible
    }

    fun isTabTitlesHidden(): Boolean? {
        return isTabTitlesHidden
    }

    fun setTabTitlesHidden(tabTitlesHidden: Boolean?) {
        this.isTabTitlesHidden = tabTitlesHidden
    }

    fun getItems(): Map<String, MainTabItemState>? {
        return items
    }

    fun setItems(items: Map<String, MainTabItemState>?) {
        this.items = items
    }

    override fun isNotValidState(): Boolean {
        return isTabBarVisible == null && isTabTitlesHidden == null && items == null
    }
}
