/*
 * Carries one filter's synced tab customization, as decoded by kotlinx.serialization from a
 * network sync response.
 */
package com.dalsaLix.storage.data.network.model.response.sync.filters

import com.dalsaLix.storage.data.network.model.response.sync.common.FloatingActionButtonStateResponse
import kotlinx.serialization.Serializable

/**
 * No property has a default, unlike FiltersStateResponse, where every property may be omitted.
 */
@Serializable
internal class FilterCustomizationStateResponse(
    val filterId: Int,
    val tabIcon: String?,
    val isTabHidden: Boolean,
    val buttons: Map<String, FloatingActionButtonStateResponse>,
)
