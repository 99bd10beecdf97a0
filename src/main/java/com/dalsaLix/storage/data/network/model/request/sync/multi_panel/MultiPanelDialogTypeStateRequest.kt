package com.dalsaLix.storage.data.network.model.request.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * Buttons serialize as a JSON object keyed by string, each holding a button state.
 */
@Serializable
class MultiPanelDialogTypeStateRequest(
    private val dialogType: String,
    private val buttons: Map<String, MultiPanelButtonStateRequest>
)
