/*
 * Holds the filter tab bar settings and the per-filter customizations keyed by filter id, as an
 * immutable ISettings value. Every setter and toggle returns a modified copy. The customization
 * methods copy the map before changing it, so earlier instances keep their own map. To edit a
 * customization, read it through getOrInitCustomization and write it back with setCustomization.
 */
package com.dalsaLix.fork.model.settings.filters

import com.dalsaLix.fork.enums.FilterTabUnreadIndicatorType
import com.dalsaLix.fork.enums.FilterTabWidthType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.model.settings.base.ISettings

data class FiltersSettings(
    val isTabsHidden: Boolean,
    val areTabsAtLeftOfSorting: Boolean,
    val isTabBarAtBottom: Boolean,
    val tabUnreadIndicatorType: FilterTabUnreadIndicatorType,
    val tabWidthType: FilterTabWidthType,
    val isRememberLastTabEnabled: Boolean,
    val lastTabId: Int,
    val customizations: Map<Int, FilterCustomizationSettings>
) : ISettings {

    fun setTabsHidden(hidden: Boolean): FiltersSettings {
        return copy(isTabsHidden = hidden)
    }

    fun toggleTabsHidden(): FiltersSettings {
        return setTabsHidden(!isTabsHidden)
    }

    fun setTabsAtLeftOfSorting(atLeft: Boolean): FiltersSettings {
        return copy(areTabsAtLeftOfSorting = atLeft)
    }

    fun toggleTabsAtLeftOfSorting(): FiltersSettings {
        return setTabsAtLeftOfSorting(!areTabsAtLeftOfSorting)
    }

    fun setTabBarAtBottom(atBottom: Boolean): FiltersSettings {
        return copy(isTabBarAtBottom = atBottom)
    }

    fun toggleTabBarAtBottom(): FiltersSettings {
        return setTabBarAtBottom(!isTabBarAtBottom)
    }

    fun setTabUnreadIndicatorType(newValue: FilterTabUnreadIndicatorType): FiltersSettings {
        return copy(tabUnreadIndicatorType = newValue)
    }

    fun setTabWidthType(newValue: FilterTabWidthType): FiltersSettings {
        return copy(tabWidthType = newValue)
    }

    fun setRememberLastTabEnabled(enabled: Boolean): FiltersSettings {
        return copy(isRememberLastTabEnabled = enabled)
    }

    fun toggleRememberLastTabEnabled(): FiltersSettings {
        return setRememberLastTabEnabled(!isRememberLastTabEnabled)
    }

    /**
     * Stores the id as given; nothing here checks it against customizations or
     * isRememberLastTabEnabled.
     */
    fun setLastTabId(lastTabId: Int): FiltersSettings {
        return copy(lastTabId = lastTabId)
    }

    /**
     * Inserts or replaces the entry under settings.filterId, so each map key matches its value's
     * own filterId.
     */
    fun setCustomization(settings: FilterCustomizationSettings): FiltersSettings {
        val newCustomizations = customizations.toMutableMap()
        newCustomizations[settings.filterId] = settings

        return copy(
            customizations = newCustomizations.toMap()
        )
    }

    /**
     * Removing an absent id leaves the map contents unchanged but still returns a new copy.
     */
    fun removeCustomization(filterId: Int): FiltersSettings {
        val newCustomizations = customizations.toMutableMap()
        newCustomizations.remove(filterId)

        return copy(
            customizations = newCustomizations.toMap()
        )
    }

    /**
     * Only changes a filter that already has a customization. For an unknown filterId the result
     * equals the current settings, unlike getOrInitCustomization, which falls back to defaults.
     */
    fun setEnabledButtons(
        filterId: Int,
        enabledButtons: Set<FloatingActionButtonType>
    ): FiltersSettings {
        val newCustomizations = customizations.toMutableMap()
        newCustomizations[filterId]?.let {
            newCustomizations[filterId] = it.setEnabledButtons(enabledButtons)
        }

        return copy(
            customizations = newCustomizations.toMap()
        )
    }

    fun getCustomization(filterId: Int): FilterCustomizationSettings? {
        return customizations[filterId]
    }

    /**
     * The default built by newInstance is returned but not stored. For example, for id 5 with no
     * entry, the result has only CREATE_CHAT enabled, yet customizations still has no key 5 until
     * the result is passed to setCustomization.
     */
    fun getOrInitCustomization(filterId: Int): FilterCustomizationSettings {
        return customizations[filterId] ?: FilterCustomizationSettings.newInstance(filterId)
    }

    /**
     * Counts only stored customizations, so filters that were never customized are never counted
     * as hidden.
     */
    val hiddenFiltersCount: Int
        get() = customizations.values.count { it.isTabHidden }

}
