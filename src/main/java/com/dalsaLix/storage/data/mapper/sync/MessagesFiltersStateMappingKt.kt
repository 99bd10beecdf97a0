/*
 * Converts the synced message-filter settings, where custom filters and suggested-filter toggles
 * travel as lists in both directions. Some fields are renamed (title to name, type to filterId),
 * and two values are converted: words between a list and a set, and excluded categories between
 * strings and ExcludedCategoryId values.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.messages_filter.MessagesFilterRequest
import com.dalsaLix.storage.data.network.model.request.sync.messages_filter.MessagesFiltersStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.messages_filter.SuggestedMessagesFilterRequest
import com.dalsaLix.storage.data.network.model.response.sync.messages_filter.MessagesFiltersStateResponse
import com.dalsaLix.storage.domain.model.messages_filter.ExcludedCategoryId
import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.model.sync.messages_filter.MessagesFiltersState
import com.dalsaLix.storage.domain.model.sync.messages_filter.SuggestedFilterState

fun MessagesFiltersStateResponse.mapToDomain(): MessagesFiltersState {
    return MessagesFiltersState(
        customFilters = filters.map { messagesFilter ->
            MessagesFilter(
                id = messagesFilter.id,
                name = messagesFilter.title,
                words = messagesFilter.filterWords.toSet(),
                excludedPeerIds = messagesFilter.excludedPeerIds,
                excludedCategoriesIds = messagesFilter.excludedCategoryIds.mapNotNull { ExcludedCategoryId.map(it) },
                isEnabled = messagesFilter.isEnabled
            )
        },
        suggestedFilterStates = suggestedFilters.map { suggestedFilter ->
            SuggestedFilterState(
                filterId = suggestedFilter.type,
                isEnabled = suggestedFilter.isEnabled
            )
        }
    )
}

fun MessagesFiltersState.mapToApi(): MessagesFiltersStateRequest {
    return MessagesFiltersStateRequest(
        filters = customFilters.map { messagesFilter ->
            MessagesFilterRequest(
                id = messagesFilter.id,
                title = messagesFilter.name,
                filterWords = messagesFilter.words,
                excludedPeerIds = messagesFilter.excludedPeerIds,
                excludedCategoryIds = messagesFilter.excludedCategoriesIds.map { it.name.lowercase() },
                isEnabled = messagesFilter.isEnabled
            )
        },
        suggestedFilters = suggestedFilterStates.map {
            // Suggested filters carry only the id and enabled flag, in list order.
            SuggestedMessagesFilterRequest(type = it.filterId, isEnabled = it.isEnabled)
        }
    )
}
