/*
 * Holds the per-button settings for one dialog type, keyed by button type, and answers enabled
 * queries from that map.
 */
package com.dalsaLix.fork.model.settings.chat_attach_alert

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType
import com.dalsaLix.fork.enums.ChatAttachAlertDialogType

data class ChatAttachAlertDialogTypeSettings(
    val dialogType: ChatAttachAlertDialogType,
    val buttons: Map<ChatAttachAlertButtonType, ChatAttachAlertButtonSettings>
) {

    /**
     * A button missing from the map counts as disabled.
     */
    fun isButtonEnabled(buttonType: ChatAttachAlertButtonType): Boolean =
        buttons[buttonType]?.isEnabled ?: false

    fun getEnabledButtons(): List<ChatAttachAlertButtonType> =
        buttons.values.filter { it.isEnabled }.map { it.buttonType }
}
