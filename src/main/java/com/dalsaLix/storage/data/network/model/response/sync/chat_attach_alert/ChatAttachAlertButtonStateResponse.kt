/*
 * Serializable record pairing a button name with whether that button is enabled.
 */
package com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert

import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachAlertButtonStateResponse(
    val button: String,
    val isEnabled: Boolean
)
