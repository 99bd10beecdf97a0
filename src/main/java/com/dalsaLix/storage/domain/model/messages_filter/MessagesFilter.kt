/*
 * Models one message filter: a word set with excluded peers and categories, either custom or tied
 * to a suggested preset that supplies its title.
 */
package com.dalsaLix.storage.domain.model.messages_filter

import com.dalsaLix.storage.domain.utils.system.ResourceManager
import java.util.UUID

data class MessagesFilter(
    val id: String,
    val name: String = "",
    val words: Set<String>,
    val excludedPeerIds: List<Long> = emptyList(), // peers excluded from filtering
    val excludedCategoriesIds: List<ExcludedCategoryId> = emptyList(),
    val suggestedData: SuggestedMessagesFilter? = null,
    val isEnabled:Boolean,
    val creationTime: Long? = null
) {
    companion object {
        /**
         * New enabled filter with a random UUID id and no words.
         */
        fun createEmptyInstance(): MessagesFilter = MessagesFilter(
            id = UUID.randomUUID().toString(),
            words = emptySet(),
            isEnabled = true,
        )
    }

    val isCustom get() = suggestedData == null

    fun getTitle(resourceManager: ResourceManager): String{
        // The preset's name resource wins; otherwise the stored name is used, which is empty by
        // default.
        return suggestedData?.nameResId?.let { resourceManager.getString(it) } ?: name
    }
}
