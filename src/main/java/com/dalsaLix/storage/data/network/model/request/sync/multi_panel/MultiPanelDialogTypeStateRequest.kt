package com.dalsaLix.storage.data.network.model.request.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * Buttons serialize as a JSON object keyed by button type, each holding its value.
 */
@Serializable
class MultiPanelDialogTypeStateRequest(
    private val dialogType: String,
    private val buttons: Map<String, Int>
)
