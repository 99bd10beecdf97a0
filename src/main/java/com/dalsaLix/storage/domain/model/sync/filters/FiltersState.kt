/*
 * Holds one synced snapshot of filter tab settings as private nullable fields behind getter and
 * setter pairs, plus a map of per-filter customizations keyed by integer. Each field starts null
 * and can be set back to null. isNotValidState ties them together by reporting the snapshot
 * unusable while any field is still unset.
 */
package com.dalsaLix.storage.domain.model.sync.filters

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * Built with no arguments, every field is null, so isNotValidState returns true until all seven
 * fields are assigned.
 */
class FiltersState(
    private var isTabsHidden: Boolean? = null,
    private var areTabsAtLeftOfSorting: Boolean? = null,
    private var isTabBarAtBottom: Boolean? = null,
    private var tabUnreadIndicatorType: String? = null,
    private var tabWidthType: String? = null,
    private var isRememberLastTabEnabled: Boolean? = null,
    private var customizations: Map<Int, FilterCustomizationState>? = null
) : IFeatureSyncState {

    fun isTabsHidden(): Boolean? {
        return this.isTabsHidden
    }

    /**
     * Passing null clears the value and makes isNotValidState return true again.
     */
    fun setTabsHidden(hidden: Boolean?) {
        this.isTabsHidden = hidden
    }
    fun getAreTabsAtLeftOfSorting(): Boolean? {
        return this.areTabsAtLeftOfSorting
    }

    fun setAreTabsAtLeftOfSorting(areTabsAtLeftOfSorting: Boolean?) {
        this.areTabsAtLeftOfSorting = areTabsAtLeftOfSorting
    }
    fun isTabBarAtBottom(): Boolean? {
        return this.isTabBarAtBottom
    }

    fun setTabBarAtBottom(barAtBottom: Boolean?) {
        this.isTabBarAtBottom = barAtBottom
    }
    fun getTabUnreadIndicatorType(): String? {
        return this.tabUnreadIndicatorType
    }

    fun setTabUnreadIndicatorType(tabUnreadIndicatorType: String?) {
        this.tabUnreadIndicatorType = tabUnreadIndicatorType
    }
    fun getTabWidthType(): String? {
        return this.tabWidthType
    }

    fun setTabWidthType(tabWidthType: String?) {
        this.tabWidthType = tabWidthType
    }
    fun isRememberLastTabEnabled(): Boolean? {
        return this.isRememberLastTabEnabled
    }

    fun setRememberLastTabEnabled(rememberLastTabEnabled: Boolean?) {
        this.isRememberLastTabEnabled = rememberLastTabEnabled
    }
    fun getCustomizations(): Map<Int, FilterCustomizationState>? {
        return this.customizations
    }

    fun setCustomizations(customizations: Map<Int, FilterCustomizationState>?) {
        this.customizations = customizations
    }
    /**
     * One null field is enough: with six fields set and tabWidthType null, this returns true. An
     * empty customizations map is non-null and passes.
     */
    override fun isNotValidState(): Boolean {
        return isTabsHidden == null || areTabsAtLeftOfSorting == null || isTabBarAtBottom == null ||
                tabUnreadIndicatorType == null || tabWidthType == null || isRememberLastTabEnabled == null ||
                customizations == null
    }
}
