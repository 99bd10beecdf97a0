package com.dalsaLix.storage.data.network.model.response.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * buttons comes from a JSON object, and decoding fails if either field is absent.
 */
@Serializable
class MultiPanelDialogTypeStateResponse(
    val dialogType: String,
    val buttons: Map<String, MultiPanelButtonStateResponse>,
)
