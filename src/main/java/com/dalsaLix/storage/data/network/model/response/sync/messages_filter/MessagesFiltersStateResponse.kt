package com.dalsaLix.storage.data.network.model.response.sync.messages_filter

import kotlinx.serialization.Serializable

/** The synced messages filters: the user's own ones, and whether each suggested one is on. */
@Serializable
data class MessagesFiltersStateResponse(
    val filters: List<MessagesFilterResponse> = emptyList(),
    val suggestedFilters: List<SuggestedMessagesFilterResponse> = emptyList(),
)

@Serializable
data class MessagesFilterResponse(
    val id: String,
    val title: String = "",
    val filterWords: List<String> = emptyList(),
    val excludedPeerIds: List<Long> = emptyList(),
    val excludedCategoryIds: List<String> = emptyList(),
    val isEnabled: Boolean = true,
)

@Serializable
data class SuggestedMessagesFilterResponse(
    val type: String,
    val isEnabled: Boolean,
)
