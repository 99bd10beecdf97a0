package com.dalsaLix.model

/** One entry of a row's pop-up options menu; [id] is what the click reports. */
data class ItemOptionsModel(
    val id: Int,
    val icon: Int,
    val title: String,
    val isRedItem: Boolean = false,
) {
    val iconResId: Int get() = icon
    val text: String get() = title
    val isRed: Boolean get() = isRedItem
}
