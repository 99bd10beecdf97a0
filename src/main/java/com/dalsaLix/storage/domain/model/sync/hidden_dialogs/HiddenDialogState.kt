package com.dalsaLix.storage.domain.model.sync.hidden_dialogs

/** A hidden dialog, by its id. */
data class HiddenDialogState(val dialogId: Long)
