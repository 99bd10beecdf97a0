package com.dalsaLix.storage.domain.model.sync.chat_attach_alert

/** Whether one button of the attach menu is shown. */
data class ChatAttachAlertButtonState(val button: String, val isEnabled: Boolean)
