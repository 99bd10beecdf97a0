/*
 * Ordered delay steps, each adding a number of days during which an update stays hidden.
 */
package com.dalsaLix.storage.domain.model.app_update

import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider

enum class AppUpdateHiddenDelayType(val additionalDaysCount: Int) : IDefaultProvider {
    NOT_HIDDEN(0),
    FIRST(2),
    SECOND(3),
    THIRD(5),
    LAST(5)
    ;

    companion object {
        fun next(source: AppUpdateHiddenDelayType): AppUpdateHiddenDelayType? {
            // Relies on declaration order: FIRST yields SECOND, and LAST yields null.
            return entries.getOrNull(source.ordinal + 1)
        }
    }

    override val default: AppUpdateHiddenDelayType get() = NOT_HIDDEN
}
