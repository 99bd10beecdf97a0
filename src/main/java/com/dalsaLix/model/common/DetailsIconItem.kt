package com.dalsaLix.model.common

import androidx.annotation.DrawableRes

/** One detail row of a details sheet: an icon, the detail's name and its value. */
data class DetailsIconItem(
    val title: String,
    val value: String,
    @DrawableRes val iconResId: Int,
    val withDivider: Boolean,
)
