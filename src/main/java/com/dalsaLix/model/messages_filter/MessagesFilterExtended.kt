/*
 * Pairs a stored messages filter with the combined dialog filter flags of its excluded categories.
 * The factory resolves the category ids first, then folds their flags into one mask.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter

data class MessagesFilterExtended(
    val messagesFilter: MessagesFilter,
    val dialogFilterFlags: Int,
    private val excludedCategories: List<ExcludedCategory>,
) {
    companion object {
        fun fromMessagesFilter(messagesFilter: MessagesFilter): MessagesFilterExtended {
            // mapNotNull drops any id that no category matches, so unknown ids add no flag.
            val excludedCategories = messagesFilter.excludedCategoriesIds
                .mapNotNull { ExcludedCategory.mapFromId(it) }

            return MessagesFilterExtended(
                messagesFilter = messagesFilter,
                dialogFilterFlags = excludedCategories.fold(0) { acc, item ->
                    acc or item.filterFlag
                },
                excludedCategories = excludedCategories
            )
        }
    }
}
