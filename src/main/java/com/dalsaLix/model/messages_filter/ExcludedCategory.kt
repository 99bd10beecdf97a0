/*
 * Maps each category of chats a messages filter can exclude to a dialog filter flag and a title
 * string resource. Stored category ids are turned into entries by case-insensitive name matching,
 * so the storage ids and these entry names must stay aligned.
 */
package com.dalsaLix.model.messages_filter

import androidx.annotation.StringRes
import com.dalsaLix.storage.domain.model.messages_filter.ExcludedCategoryId

import org.telegram.messenger.MessagesController
import org.telegram.messenger.R

/**
 * filterFlag is a single dialog filter bit, so several categories can be OR-ed into one mask.
 */
enum class ExcludedCategory(val filterFlag: Int, @StringRes val titleResId: Int) {
    CONTACTS(
        MessagesController.DIALOG_FILTER_FLAG_CONTACTS,
        R.string.FilterContacts,
    ),
    NON_CONTACTS(
        MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS,
        R.string.FilterNonContacts,
    ),
    GROUPS(
        MessagesController.DIALOG_FILTER_FLAG_GROUPS,
        R.string.FilterGroups,
    ),
    CHANNELS(
        MessagesController.DIALOG_FILTER_FLAG_CHANNELS,
        R.string.FilterChannels,
    ),
    BOTS(
        MessagesController.DIALOG_FILTER_FLAG_BOTS,
        R.string.FilterBots,
    ),
    ;

    companion object {
        fun mapFromId(value: ExcludedCategoryId): ExcludedCategory? {
            // The name comparison ignores case, so an id named "groups" gives GROUPS; an id that
            // matches no entry gives null and is not an error.
            return ExcludedCategory.entries.find { it.name.equals(value.name, true) }
        }
    }
}
