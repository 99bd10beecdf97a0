/*
 * Pairs an attach-alert button type with its enabled flag.
 */
package com.dalsaLix.fork.model.settings.chat_attach_alert

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType

data class ChatAttachAlertButtonSettings(
    val buttonType: ChatAttachAlertButtonType,
    val isEnabled: Boolean
)
