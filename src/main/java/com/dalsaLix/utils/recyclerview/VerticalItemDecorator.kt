/*
 * Draws divider lines under every RecyclerView row except the last, starting startPadding pixels
 * past the parent's left padding. getItemOffsets reserves a gap of dividerHeight plus
 * verticalOffset below each row, and onDraw paints the divider into the top of that gap,
 * re-reading the theme color for every row. When the inset is non-zero and a row has a solid
 * ColorDrawable background, the strip left of the divider is filled with that row's color.
 * updateColor lets callers refresh the paint after a theme change.
 */
package com.dalsaLix.utils.recyclerview

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.storage.data.utils.extentions.orZero
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

class VerticalItemDecorator(
    private val startPadding: Int,
    private val verticalOffset: Int = 0
) : RecyclerView.ItemDecoration() {

    private val dividerHeight = AndroidUtilities.getShadowHeight()
    private val dividerPaint = Paint().also { it.color = toThemedColor(Theme.key_divider) }

    fun updateColor() {
        dividerPaint.color = toThemedColor(Theme.key_divider)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // getChildAdapterPosition returns -1 when the view has no adapter position, so such views
        // fall through and still get the gap.
        if (itemPosition >= 0 && itemPosition == state.itemCount - 1) {
            outRect.setEmpty()
        } else {
            // If dividerHeight is 1 and verticalOffset is 4, the row gets 5 pixels below it, and
            // the divider fills only the first of them.
            outRect.bottom = dividerHeight + verticalOffset
        }
    }

    override fun onDraw(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val left = parent.paddingLeft + startPadding
        val right = parent.width - parent.paddingRight
        // Adapter position of the last row, which has no reserved space and gets no divider.
        val lastPosition: Int = parent.adapter?.itemCount.orZero() - 1

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val position = parent.getChildAdapterPosition(child)
            if (position >= 0 && position == lastPosition) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts below the bottom margin, which is the top of the gap that
            // getItemOffsets reserved.
            val startAt = child.bottom + params.bottomMargin
            val endAt = startAt + dividerHeight

            // The paint is shared with the background fill below, so the theme color must be set
            // again for each row.
            dividerPaint.color = toThemedColor(Theme.key_divider)
            canvas.drawRect(left.toFloat(), startAt.toFloat(), right.toFloat(), endAt.toFloat(), dividerPaint)
            child.background?.let { childBackground ->
                if (left != 0 && childBackground is ColorDrawable) {
                    dividerPaint.color = childBackground.color
                    canvas.drawRect(0f, startAt.toFloat(), left.toFloat(), endAt.toFloat(), dividerPaint)
                }
            }
        }
    }
}
