/*
 * Enumerates built-in filter presets, each naming its raw word-list resources and its name and
 * description string resources; PROFANITY lists two word files.
 */
package com.dalsaLix.storage.domain.model.messages_filter

import com.dalsaLix.storage.R

enum class SuggestedMessagesFilter(val filesResIds: List<Int>, val nameResId: Int, val descriptionResId:Int) {
    PROFANITY(
        listOf(R.raw.fork_filter_words_profanity_en, R.raw.fork_filter_words_profanity_ru),
        R.string.messages_filter_profanity_name,
        R.string.messages_filter_profanity_description
    );

    companion object {
        /**
         * Case-insensitive name lookup; unknown ids return null.
         */
        fun map(id: String): SuggestedMessagesFilter? {
            return SuggestedMessagesFilter.entries.find { it.name.equals(id, ignoreCase = true) }
        }
    }
}
