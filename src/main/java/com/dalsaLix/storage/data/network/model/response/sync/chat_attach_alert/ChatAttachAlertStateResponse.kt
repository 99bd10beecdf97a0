/*
 * Top-level serializable state; the preview flag and dialog-type map default to null, so either
 * may be omitted.
 */
package com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert

import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachAlertStateResponse(
    val isGalleryCameraPreviewDisabled: Boolean? = null,
    val dialogTypes: Map<String, ChatAttachAlertDialogTypeStateResponse>? = null
)
