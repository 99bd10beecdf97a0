package com.dalsaLix.model.common

import androidx.annotation.RawRes

/** The header of a list: a looping Lottie animation over a description, with an optional action button's title. */
data class AnimatedHeaderItem(
    @RawRes val animationResId: Int,
    val descriptionText: String,
    val button: String? = null
) : NoChildNode()
