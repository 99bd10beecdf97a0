package com.dalsaLix.model.common

/** A list's top row: a looping animation ([drawableRes], a raw Lottie resource) over a description. */
data class AnimatedHeaderItem(
    val drawableRes: Int,
    val text: CharSequence,
    val button: String? = null,
) : NoChildNode() {
    val animationResId: Int get() = drawableRes
    val descriptionText: CharSequence get() = text
}
