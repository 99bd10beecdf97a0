package com.dalsaLix.ui.common

import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * A drawable whose intrinsic size is the bounds given to it, so a view that lays it out at its
 * intrinsic size shows it at that size.
 */
class SizableWrappedDrawable(drawable: Drawable) : DrawableWrapper(drawable) {
    override fun getIntrinsicWidth(): Int = bounds.width().takeIf { it > 0 } ?: super.getIntrinsicWidth()

    override fun getIntrinsicHeight(): Int = bounds.height().takeIf { it > 0 } ?: super.getIntrinsicHeight()
}
