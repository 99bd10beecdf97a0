package com.dalsaLix.storage.domain.model.sync.messages_filter

import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * The stop-word filters in the synced state: the user's own filters whole, and only the on/off
 * state of the suggested ones. Compared by value, so an unchanged state is not sent again.
 */
data class MessagesFiltersState(
    val customFilters: List<MessagesFilter>,
    val suggestedFilterStates: List<SuggestedFilterState>,
) : IFeatureSyncState {

    override fun isNotValidState() = false
}
