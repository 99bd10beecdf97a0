/*
 * Helpers on color ints that replace the alpha channel or test whether luminance is above a
 * threshold.
 */
package com.dalsaLix.utils.extentions.common

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * transparency is a fraction of 255, truncated; for example, 0.15f gives 255 * 0.15 = 38.25, which
 * becomes alpha 38.
 */
@ColorInt
fun @receiver:ColorInt Int.withAlpha(transparency: Float): Int =
    withAlpha(255.times(transparency).toInt())

@ColorInt
fun @receiver:ColorInt Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha)

fun @receiver:ColorInt Int.isLite(threshold: Double = 0.7): Boolean =
    ColorUtils.calculateLuminance(this) > threshold
