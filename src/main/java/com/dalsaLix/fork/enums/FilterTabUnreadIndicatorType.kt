/*
 * Lists the ways a folder tab can show unread counts: hidden, as a number, or as a point. Each
 * value gives a localized title, and NUMBER is the default.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

import org.telegram.messenger.R

enum class FilterTabUnreadIndicatorType : IDefaultProvider, ITitleProvider {
    HIDDEN,
    NUMBER,
    POINT;

    /**
     * The same answer on every constant, so any value can be asked for the default, even one that
     * is not set.
     */
    override val default: FilterTabUnreadIndicatorType get() = NUMBER

    override val title: String get() {
        return when (this) {
            HIDDEN -> forkString(R.string.folder_tabs_notification_mode_value_hidden)
            NUMBER -> forkString(R.string.folder_tabs_notification_mode_value_default)
            POINT -> forkString(R.string.folder_tabs_notification_mode_value_points)
        }
    }
}
