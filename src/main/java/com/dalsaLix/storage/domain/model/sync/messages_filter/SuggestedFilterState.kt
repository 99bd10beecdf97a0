package com.dalsaLix.storage.domain.model.sync.messages_filter

/** A suggested filter in the synced state: its id and whether it is on. */
data class SuggestedFilterState(
    val filterId: String,
    val isEnabled: Boolean,
)
