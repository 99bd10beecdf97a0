package com.dalsaLix.storage.domain.model.sync.recent_dialogs

/** Whether recent dialogs of one kind are shown. */
data class RecentDialogTypeState(
    val dialogType: String,
    val isEnabled: Boolean,
)

/** Whether one badge of the recent dialogs is shown. */
data class RecentDialogBadgeState(
    val badgeType: String,
    val isEnabled: Boolean,
)

typealias RecentDialogTypeJson = RecentDialogTypeState

typealias RecentDialogBadgeJson = RecentDialogBadgeState

/** A dialog type's id as synced. */
typealias RecentDialogTypeIdJson = String

/** A badge type's id as synced. */
typealias RecentDialogBadgeTypeIdJson = String
