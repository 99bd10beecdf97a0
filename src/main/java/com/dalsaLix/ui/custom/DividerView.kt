/*
 * Draws a one-pixel horizontal line across the view's full width with the theme's shared divider
 * paint.
 */
package com.dalsaLix.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import org.telegram.ui.ActionBar.Theme

class DividerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is always 1 px whatever the spec says; width is taken from the spec as-is.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 1)
    }

    override fun onDraw(canvas: Canvas) {
        Theme.dividerPaint.apply {
            // Targets the bottom pixel row; with measuredHeight 1, lineY is 0 and the rect spans y
            // 0 to 1.
            val lineY = (measuredHeight - 1).toFloat()
            canvas.drawRect(0f, lineY, measuredWidth.toFloat(), measuredHeight.toFloat(), this)
        }
    }
}
