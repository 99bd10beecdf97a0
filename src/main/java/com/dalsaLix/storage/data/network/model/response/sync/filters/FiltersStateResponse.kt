/*
 * Describes the synced layout of the filter tab bar plus per-filter customizations, decoded by
 * kotlinx.serialization.
 */
package com.dalsaLix.storage.data.network.model.response.sync.filters

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a decoded response may leave out any of them; customizations
 * is keyed by Int.
 */
@Serializable
internal class FiltersStateResponse(
    val isTabsHidden: Boolean? = null,
    val areTabsAtLeftOfSorting: Boolean? = null,
    val isTabBarAtBottom: Boolean? = null,
    val tabUnreadIndicatorType: String? = null,
    val tabWidthType: String? = null,
    val isRememberLastTabEnabled: Boolean? = null,
    val customizations: Map<Int, FilterCustomizationStateResponse>? = null,
)
