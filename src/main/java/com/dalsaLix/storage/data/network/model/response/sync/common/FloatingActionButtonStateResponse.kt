/*
 * Describes one floating action button's type and on/off state in synced settings.
 */
package com.dalsaLix.storage.data.network.model.response.sync.common

import kotlinx.serialization.Serializable

@Serializable
data class FloatingActionButtonStateResponse(
    val buttonType: String,
    val isEnabled: Boolean,
)
