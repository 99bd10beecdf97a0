/*
 * Converts message filters between the database row and the domain model in both directions. Words
 * are a list in the row and a set in the domain, so duplicate words collapse on load. Excluded
 * categories are written as lowercase names and read back through ExcludedCategoryId.map, dropping
 * entries for which it returns null. A filter with no creation time is written with now() plus
 * timeOffset.
 */
package com.dalsaLix.storage.data.mapper.messages_filter

import com.dalsaLix.storage.data.locale.db.model.messages_filter.MessagesFilterDb
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.messages_filter.ExcludedCategoryId
import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.model.messages_filter.SuggestedMessagesFilter

internal fun MessagesFilterDb.mapToDomain() = MessagesFilter(
    id = id,
    name = name,
    words = words.toSet(),
    excludedPeerIds = excludedPeerIds,
    excludedCategoriesIds = excludedCategoriesIds.mapNotNull { ExcludedCategoryId.map(it) },
    suggestedData = if (isCustom) {
        // Custom filters carry no suggested-filter data.
        null
    } else {
        // Non-custom filters look up their suggested data by the filter id.
        SuggestedMessagesFilter.map(this.id)
    },
    isEnabled = isEnabled,
    creationTime = creationTime,
)

/**
 * dbId is the id of the user the row belongs to (the table is keyed by user and filter id).
 */
internal fun MessagesFilter.mapToDb(
    dbId: Long,
    timeOffset: Int = 0,
) = MessagesFilterDb(
    userId = dbId,
    id = id,
    name = name,
    words = words.toList(),
    excludedPeerIds = excludedPeerIds,
    excludedCategoriesIds = excludedCategoriesIds.map { it.name.lowercase() },
    isCustom = isCustom,
    isEnabled = isEnabled,
    creationTime = creationTime ?: (now() + timeOffset),
)
