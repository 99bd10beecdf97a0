/*
 * Success callback for the sync wait. It logs the outcome and may push the local bookmarks state
 * when none exists remotely.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.system.StorageGateway

class WaitForSyncSuccess : (Boolean) -> Unit {
    override fun invoke(hasRemoteChat: Boolean) {
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} Sync completed, hasRemoteChat: $hasRemoteChat")
        }
        // Pushes local state only when no remote chat was found, a chat id is set (not -1) and
        // premium is active.
        if (!hasRemoteChat && BookmarksHelper.chatId != -1L && ForkPremiumHelper.isPremium()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} Remote bookmarks state not found, syncing existing local state"
                )
            }
            BookmarksHelper.syncCurrentState()
        }
    }
}
