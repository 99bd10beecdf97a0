/*
 * Converts the text formatting panel state between the sync response, the domain model and the
 * sync request, copying each field as it is. A null items map stays null in both directions.
 * Response items are read as non-null values.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.text_formatting.FormattingItemStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.text_formatting.TextFormattingStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.text_formatting.FormattingItemStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.text_formatting.TextFormattingStateResponse
import com.dalsaLix.storage.domain.model.sync.text_formatting.FormattingItemState
import com.dalsaLix.storage.domain.model.sync.text_formatting.TextFormattingState

fun TextFormattingStateResponse.mapToDomain() = TextFormattingState(
    panelType = panelType,
    items = items?.mapValues { it.value.mapToDomain() },
)

fun FormattingItemStateResponse.mapToDomain() = FormattingItemState(itemType, isEnabled, order)

/**
 * Domain items may hold null values; these reach the request as null entries under the same key
 * rather than being dropped.
 */
fun TextFormattingState.mapToApi() = TextFormattingStateRequest(
    panelType = panelType,
    items = items?.mapValues { it.value?.mapToApi() },
)

fun FormattingItemState.mapToApi() = FormattingItemStateRequest(itemType, isEnabled, order)
