package com.dalsaLix.storage.domain.model.sync.messages_filter

import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/** The synced messages filters: the user's own ones, and whether each suggested one is on. */
data class MessagesFiltersState(
    val customFilters: List<MessagesFilter>,
    val suggestedFilterStates: List<SuggestedFilterState>,
) : IFeatureSyncState {
    override fun isNotValidState(): Boolean = false
}

data class SuggestedFilterState(
    val filterId: String,
    val isEnabled: Boolean,
)
