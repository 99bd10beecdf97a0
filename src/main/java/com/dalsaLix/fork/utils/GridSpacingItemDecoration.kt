/*
 * Gives each grid cell offsets so the gaps between columns and at both outer edges all come to
 * spacingPx; without a GridLayoutManager it is treated as one column.
 */
package com.dalsaLix.fork.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts spacingPx between the cells of a grid and around it, the same on every side.
 */
class GridSpacingItemDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        // Each column's share of the spacing is split between its left and right sides. Example:
        // spanCount 3 and spacingPx 30 give left/right of 30/10, 20/20 and 10/30, so every gap and
        // both edges are 30.
        outRect.left = spacingPx - column * spacingPx / spanCount
        outRect.right = (column + 1) * spacingPx / spanCount
        // Only the first row gets a top inset; every later row's top gap is the bottom inset of
        // the row above.
        if (position < spanCount) outRect.top = spacingPx
        outRect.bottom = spacingPx
    }
}
