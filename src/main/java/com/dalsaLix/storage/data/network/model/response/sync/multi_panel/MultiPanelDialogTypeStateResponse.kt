package com.dalsaLix.storage.data.network.model.response.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * buttons (button type to a value) comes from a JSON object; decoding fails if either field is
 * absent.
 */
@Serializable
class MultiPanelDialogTypeStateResponse(
    val dialogType: String,
    val buttons: Map<String, Int>,
)
