/*
 * Holds main tab configuration as an immutable value: each tab's enabled state and order, plus tab
 * bar visibility and title hiding. Tabs whose type has canToggle false are treated as always
 * enabled and cannot be changed. Order values decide display position, and every change returns a
 * new copy.
 */
package com.dalsaLix.fork.model.settings.main_tabs

import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.model.settings.base.ISettings

data class MainTabsSettings(
    val items: Map<MainTabType, MainTabItemSettings>,
    val isTabBarVisible: Boolean,
    val isTabTitlesHidden: Boolean
) : ISettings {

    fun isTabEnabled(tabType: MainTabType): Boolean {
        // A type that is not toggleable reports enabled even when it is missing from the map.
        if (!tabType.canToggle) return true
        return items[tabType]?.isEnabled ?: false
    }

    fun setTabEnabled(tabType: MainTabType, enabled: Boolean): MainTabsSettings {
        if (!tabType.canToggle) return this
        val newItems = items.toMutableMap()
        // A toggleable type that is not in the map is left out rather than inserted.
        newItems[tabType]?.let { current ->
            newItems[tabType] = current.setEnabled(enabled)
        }
        return copy(items = newItems.toMap())
    }

    fun toggleTabEnabled(tabType: MainTabType): MainTabsSettings {
        return setTabEnabled(tabType, !isTabEnabled(tabType))
    }

    fun swapTabs(fromTab: MainTabType, toTab: MainTabType): MainTabsSettings {
        val newItems = items.toMutableMap()
        val fromItem = newItems[fromTab]
        val toItem = newItems[toTab]
        // The swap only happens when both tabs exist; for example, orders 0 and 2 become 2 and 0.
        // Both items are read before either is written, so the swap uses the original values.
        if (fromItem != null && toItem != null) {
            newItems[fromTab] = fromItem.setOrder(toItem.order)
            newItems[toTab] = toItem.setOrder(fromItem.order)
        }

        return copy(items = newItems.toMap())
    }

    fun mergeItems(newItems: Map<MainTabType, MainTabItemSettings>): MainTabsSettings {
        return copy(items = items + newItems)
    }

    fun getSortedTabs(): List<MainTabType> {
        return items.values
            .sortedBy { it.order }
            .map { it.itemType }
    }

    fun getTabVisualIndex(tabType: MainTabType): Int {
        // Returns -1 when the tab is not in the map. Tabs with equal orders keep map iteration
        // order, because sortedBy is stable.
        return getSortedTabs().indexOf(tabType)
    }

    fun getEnabledToggleableTabsCount(): Int {
        return items.values.count { it.itemType.canToggle && it.isEnabled }
    }

    fun setTabBarVisible(visible: Boolean): MainTabsSettings {
        return copy(isTabBarVisible = visible)
    }

    fun setTabTitlesHidden(hidden: Boolean): MainTabsSettings {
        return copy(isTabTitlesHidden = hidden)
    }
}
