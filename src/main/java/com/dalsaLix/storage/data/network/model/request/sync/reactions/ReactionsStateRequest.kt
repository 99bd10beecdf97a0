/*
 * Sends reaction settings: two switches and a per-dialog-type map of enabled states.
 */
package com.dalsaLix.storage.data.network.model.request.sync.reactions

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val isQuickEnabled: Boolean? = null,
    val dialogTypes: Map<String, ReactionsDialogTypeStateRequest?>? = null,
)

/**
 * One map value per dialog type; the outer map may also hold null in its place.
 */
@Serializable
data class ReactionsDialogTypeStateRequest(
    val dialogType: String,
    val isEnabled: Boolean,
)
