/*
 * Sync payload carrying the full list of message filters together with the enabled state of each
 * suggested filter.
 */
package com.dalsaLix.storage.data.network.model.request.sync.messages_filter

import kotlinx.serialization.Serializable

@Serializable
class MessagesFiltersStateRequest(
    private val filters: List<MessagesFilterRequest>,
    private val suggestedFilters: List<SuggestedMessagesFilterRequest>,
)
