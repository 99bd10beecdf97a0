/*
 * Lists five categories a MessagesFilter can exclude; map matches names ignoring case, so "groups"
 * gives GROUPS and unknown names give null.
 */
package com.dalsaLix.storage.domain.model.messages_filter

enum class ExcludedCategoryId {
    CONTACTS,
    NON_CONTACTS,
    GROUPS,
    CHANNELS,
    BOTS;

    companion object {
        fun map(value: String): ExcludedCategoryId? {
            return ExcludedCategoryId.entries.find { it.name.equals(value, ignoreCase = true) }
        }
    }
}
