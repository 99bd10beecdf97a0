package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.data.locale.prefs.model.pinnedchats.PinnedChatPrefEntity

/**
 * Pinned chats from the backend, kept in shared preferences.
 */
interface PinnedChatsPreferenceHelper : BasePreferenceHelper {
    var cachedChats: List<PinnedChatPrefEntity>

    var dismissedChatIds: Set<Long>

    var lastFetchTime: Long
}
