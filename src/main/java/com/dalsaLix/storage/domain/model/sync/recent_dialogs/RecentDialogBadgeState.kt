package com.dalsaLix.storage.domain.model.sync.recent_dialogs

/** One badge of the recent dialogs in the synced state. */
class RecentDialogBadgeState(
    val badgeType: String,
    val isEnabled: Boolean,
)
