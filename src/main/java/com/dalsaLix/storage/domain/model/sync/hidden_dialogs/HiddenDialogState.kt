package com.dalsaLix.storage.domain.model.sync.hidden_dialogs

/** One hidden dialog in the synced state. */
class HiddenDialogState(
    val dialogId: Long,
)
