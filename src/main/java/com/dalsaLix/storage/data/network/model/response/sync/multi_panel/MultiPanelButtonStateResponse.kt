/*
 * Holds one button's type and enabled flag, decoded from JSON; both fields are required.
 */
package com.dalsaLix.storage.data.network.model.response.sync.multi_panel

import kotlinx.serialization.Serializable

@Serializable
class MultiPanelButtonStateResponse(
    val buttonType: String,
    val isEnabled: Boolean,
)
