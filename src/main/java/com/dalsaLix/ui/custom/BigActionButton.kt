/*
 * Variant of ActionButton that reports a 48 dp button height, takes the full offered width and
 * uses getPreferredButtonHeight for its height.
 */
package com.dalsaLix.ui.custom

import android.content.Context
import android.util.AttributeSet
import com.dalsaLix.fork.extensions.dpToPx

open class BigActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ActionButton(context, attrs, defStyle) {
    override fun calculateButtonHeight() = dpToPx(48)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored, so a parent's exact or maximum height is never applied.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getPreferredButtonHeight())
    }
}
