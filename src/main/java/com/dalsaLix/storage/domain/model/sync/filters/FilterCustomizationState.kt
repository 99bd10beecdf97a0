/*
 * Immutable per-filter record of tab icon, hidden flag and button values.
 */
package com.dalsaLix.storage.domain.model.sync.filters

class FilterCustomizationState(
    val filterId: Int,
    val tabIcon: String?,
    val isTabHidden: Boolean,
    val buttons: Map<String, Int?>,
)
