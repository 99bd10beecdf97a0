package com.dalsaLix.model.common

/** An option row with an icon, its title and its current value; [iconSize] is in dp. */
data class OptionsIconItem(
    val title: String,
    val subtitle: String,
    val icon: Int,
    val showDivider: Boolean,
    val isEnabled: Boolean,
    val isChecked: Boolean,
    val iconSize: Int,
) {
    val titleText: String get() = title
    val valueText: String get() = subtitle
    val iconResId: Int get() = icon
    val shouldShowDivider: Boolean get() = showDivider
    /** A row whose value is set opens its Delete menu on a long press. */
    val isLongClickable: Boolean get() = isEnabled && isChecked
}
