/*
 * Lists special reward states; map matches a name ignoring case and returns null when nothing
 * matches.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

enum class SpecialRewardStatusType {
    ROLLED,
    CLAIMED;

    companion object {
        fun map(value: String?) = entries.find { it.name.equals(value, true) }
    }
}
