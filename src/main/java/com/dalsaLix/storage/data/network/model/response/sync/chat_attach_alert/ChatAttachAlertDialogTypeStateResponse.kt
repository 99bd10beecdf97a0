/*
 * Serializable record naming a dialog type and mapping string keys to its button states.
 */
package com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert

import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachAlertDialogTypeStateResponse(
    val dialogType: String,
    val buttons: Map<String, ChatAttachAlertButtonStateResponse>
)
