package com.dalsaLix.model.common

/** A titled value with an icon, one line of a details dialog. */
data class DetailsIconItem(
    val title: String,
    val value: String,
    val iconResId: Int,
    val withDivider: Boolean,
)
