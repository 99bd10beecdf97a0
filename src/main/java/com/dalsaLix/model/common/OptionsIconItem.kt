package com.dalsaLix.model.common

import androidx.annotation.DrawableRes

/** One option row of a sheet: an icon, a title and its chosen value; a set value can be cleared by a long press. */
data class OptionsIconItem(
    val title: String,
    val subtitle: String,
    @DrawableRes val icon: Int,
    val showDivider: Boolean,
    val isEnabled: Boolean,
    val isChecked: Boolean,
    val iconSize: Int,
) {
    val isLongClickable: Boolean
        get() = isChecked
}
