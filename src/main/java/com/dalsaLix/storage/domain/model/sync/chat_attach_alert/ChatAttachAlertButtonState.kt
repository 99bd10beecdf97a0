package com.dalsaLix.storage.domain.model.sync.chat_attach_alert

/** One attach-menu button in the synced state: its type name and whether it shows. */
class ChatAttachAlertButtonState(
    val button: String,
    val isEnabled: Boolean,
)
