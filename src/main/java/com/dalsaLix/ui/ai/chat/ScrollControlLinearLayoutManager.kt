/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at runtime through
 * scrollEnabled, while the orientation and layout otherwise behave normally.
 */
package com.dalsaLix.ui.ai.chat

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class ScrollControlLinearLayoutManager(
    context: Context,
    orientation: Int = VERTICAL,
    reverseLayout: Boolean = false,
) : LinearLayoutManager(context, orientation, reverseLayout) {

    var scrollEnabled = true

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }
}
