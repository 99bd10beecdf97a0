/*
 * Immutable entry for one main tab: its type key, enabled flag and order.
 */
package com.dalsaLix.storage.domain.model.sync.main_tabs

class MainTabItemState(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int,
)
