package com.dalsaLix.fork.ui.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.dalsaLix.fork.extensions.dpToPx

/**
 * The selected chats' spans in rows that wrap, inside SelectedChatsSpansScrollView: 10dp padding
 * around them, 32dp rows 8dp apart. The listener hears each change of the container's height.
 */
internal class SelectedChatsSpansContainer(context: Context) : ViewGroup(context) {
    private var onContainerHeightChanged: Runnable? = null

    fun setOnContainerHeightChanged(listener: Runnable?) {
        onContainerHeightChanged = listener
    }

    fun addSpan(span: View) = addView(span)

    fun removeSpan(span: View) = removeView(span)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val padding = 10f.dpToPx()
        val spanHeight = 32f.dpToPx()
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(width - padding * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(spanHeight, MeasureSpec.EXACTLY),
            )
        }
        val height = if (childCount == 0) 0 else place(width, layout = false) + spanHeight + padding
        val changed = height != measuredHeight
        setMeasuredDimension(width, height)
        if (changed) onContainerHeightChanged?.run()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        place(r - l, layout = true)
    }

    /**
     * Puts the spans left to right, wrapping to a new row when one doesn't fit; returns the top of
     * the last row.
     */
    private fun place(width: Int, layout: Boolean): Int {
        val padding = 10f.dpToPx()
        val spacing = 6f.dpToPx()
        var x = padding
        var y = padding
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (x > padding && x + child.measuredWidth > width - padding) {
                x = padding
                y += 40f.dpToPx()
            }
            if (layout) child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
        }
        return y
    }
}
