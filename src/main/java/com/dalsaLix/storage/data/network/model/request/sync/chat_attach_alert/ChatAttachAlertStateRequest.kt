/*
 * Serializable bodies for syncing attach-menu settings, nested as dialog types, then buttons keyed
 * by name.
 */
package com.dalsaLix.storage.data.network.model.request.sync.chat_attach_alert

import kotlinx.serialization.Serializable

/** The attach menu's settings: the camera preview, and each dialog type's buttons. */
@Serializable
data class ChatAttachAlertStateRequest(
    val isGalleryCameraPreviewDisabled: Boolean? = null,
    val dialogTypes: Map<String, ChatAttachAlertDialogTypeStateRequest?>? = null,
)

/**
 * The button values are nullable, so a key may be sent with null.
 */
@Serializable
data class ChatAttachAlertDialogTypeStateRequest(
    val dialogType: String,
    val buttons: Map<String, ChatAttachAlertButtonStateRequest?>,
)

@Serializable
data class ChatAttachAlertButtonStateRequest(
    val button: String,
    val isEnabled: Boolean,
)
