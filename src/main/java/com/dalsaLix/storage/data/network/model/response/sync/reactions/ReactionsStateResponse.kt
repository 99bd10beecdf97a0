/*
 * Serializable reaction settings from sync: optional flags plus per-dialog-type entries, each of
 * which must carry both dialogType and isEnabled or decoding throws.
 */
package com.dalsaLix.storage.data.network.model.response.sync.reactions

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val isQuickEnabled: Boolean? = null,
    val dialogTypes: Map<String, ReactionsDialogTypeStateResponse>? = null,
)

@Serializable
data class ReactionsDialogTypeStateResponse(
    val dialogType: String,
    val isEnabled: Boolean,
)
