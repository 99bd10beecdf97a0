/*
 * Wraps the id of one hidden dialog, stored as a map value.
 */
package com.dalsaLix.fork.model.settings.hidden_dialogs

data class HiddenDialogSettings(
    val dialogId: Long
)
