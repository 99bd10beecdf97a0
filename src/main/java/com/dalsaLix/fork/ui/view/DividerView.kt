/*
 * Draws a filled bar in a themed colour. Across the bar it measures as size plus padding on both
 * sides. Along the bar it takes the size the parent offers, with offset trimmed from both ends
 * when drawing.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.telegram.ui.ActionBar.Theme

class DividerView(
    context: Context,
    private val isVertical: Boolean,
    private val colorKey: Int,
    private val size: Int,
    private val offset: Int,
    private val padding: Int,
    val resourcesProvider: Theme.ResourcesProvider?,
) : View(context) {

    private val paint = Paint()

    /**
     * Re-reads the colour from the provider or the global theme. Calling it again after a theme
     * change is what repaints the bar in the new colour.
     */
    fun updateColors(){
        paint.color = getThemedColor(colorKey)
        invalidate()
    }

    init {
        updateColors()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isVertical)
            // In a vertical bar, padding insets the left and right edges and offset insets the top
            // and bottom. The horizontal case swaps these roles.
            canvas.drawRect(padding.toFloat(), offset.toFloat(), (measuredWidth - padding).toFloat(), (measuredHeight - offset).toFloat(), paint)
        else
            canvas.drawRect(offset.toFloat(), padding.toFloat(), (measuredWidth - offset).toFloat(), (measuredHeight - padding).toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a size of 1 with padding of 4 gives a cross-axis thickness of 9 pixels.
        val actualWidth = size + padding + padding
        if (isVertical) {
            // Only the size of the spec is used and its mode is ignored, so an unspecified spec
            // can give a length of 0.
            setMeasuredDimension(actualWidth, MeasureSpec.getSize(heightMeasureSpec))
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), actualWidth)
        }
    }

    private fun getThemedColor(color: Int): Int {
        // A colour from the resources provider takes precedence. The global Theme colour is used
        // only when no provider is set.
        return resourcesProvider?.getColor(color) ?: Theme.getColor(color)
    }
}
