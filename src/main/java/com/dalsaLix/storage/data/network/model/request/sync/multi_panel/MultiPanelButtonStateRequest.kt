/*
 * Holds a button type string and its enabled flag for kotlinx serialization.
 */
package com.dalsaLix.storage.data.network.model.request.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * Private properties are still serialized, under the names buttonType and isEnabled.
 */
@Serializable
class MultiPanelButtonStateRequest(
    private val buttonType: String,
    private val isEnabled: Boolean
)
