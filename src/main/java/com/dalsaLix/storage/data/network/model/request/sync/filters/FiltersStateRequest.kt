/*
 * Sends the folder tab bar settings together with per-filter customizations. The layout flags and
 * type strings are all optional, while each customization entry has its own fields that must be
 * given.
 */
package com.dalsaLix.storage.data.network.model.request.sync.filters

import com.dalsaLix.storage.data.network.model.request.sync.common.FloatingActionButtonStateRequest
import kotlinx.serialization.Serializable

/**
 * customizations uses Int keys, which JSON holds as decimal strings, so a key of 3 appears as "3";
 * its values are non-null.
 */
@Serializable
class FiltersStateRequest(
    val isTabsHidden: Boolean? = null,
    val areTabsAtLeftOfSorting: Boolean? = null,
    val isTabBarAtBottom: Boolean? = null,
    val tabUnreadIndicatorType: String? = null,
    val tabWidthType: String? = null,
    val isRememberLastTabEnabled: Boolean? = null,
    val customizations: Map<Int, FilterCustomizationStateRequest>? = null,
)

/**
 * tabIcon may be null, while the other three fields always need values when the object is built.
 */
@Serializable
class FilterCustomizationStateRequest(
    val filterId: Int,
    val tabIcon: String?,
    val isTabHidden: Boolean,
    val buttons: Map<String, FloatingActionButtonStateRequest?>,
)
