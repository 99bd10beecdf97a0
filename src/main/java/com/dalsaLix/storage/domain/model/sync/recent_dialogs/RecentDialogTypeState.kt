package com.dalsaLix.storage.domain.model.sync.recent_dialogs

/** One dialog type of the recent dialogs in the synced state. */
class RecentDialogTypeState(
    val dialogType: String,
    val isEnabled: Boolean,
)
