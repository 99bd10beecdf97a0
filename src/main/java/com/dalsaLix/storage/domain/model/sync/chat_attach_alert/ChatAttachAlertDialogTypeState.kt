/*
 * Pairs a dialog type string with its button states, keyed by string.
 */
package com.dalsaLix.storage.domain.model.sync.chat_attach_alert

class ChatAttachAlertDialogTypeState(
    val dialogType: String, val buttons: Map<String, ChatAttachAlertButtonState?>
)
