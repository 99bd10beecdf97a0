/*
 * Describes one floating action button's type and on/off state for a sync request.
 */
package com.dalsaLix.storage.data.network.model.request.sync.common

import kotlinx.serialization.Serializable

/**
 * Shared by the tab sorting and filter customization requests as the value type of their buttons
 * maps.
 */
@Serializable
data class FloatingActionButtonStateRequest(
    val buttonType: String,
    val isEnabled: Boolean,
)
