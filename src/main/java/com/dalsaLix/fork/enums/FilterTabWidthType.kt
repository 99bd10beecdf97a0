/*
 * Lists the three width modes for folder tabs, each with a localized title, and DEFAULT as the
 * fallback choice.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

import org.telegram.messenger.R

enum class FilterTabWidthType : IDefaultProvider, ITitleProvider {
    DEFAULT,
    MEDIUM,
    MINIMUM;

    /**
     * Does not depend on the receiver, so calling it on MEDIUM or MINIMUM still gives DEFAULT.
     */
    override val default: FilterTabWidthType get() = DEFAULT

    override val title: String get() = when (this) {
        DEFAULT -> forkString(R.string.folder_tabs_width_mode_value_default)
        MEDIUM -> forkString(R.string.folder_tabs_width_mode_value_medium)
        MINIMUM -> forkString(R.string.folder_tabs_width_mode_value_minimum)
    }
}
