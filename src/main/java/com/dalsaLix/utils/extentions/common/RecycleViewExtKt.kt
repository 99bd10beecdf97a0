/*
 * Extensions for a RecyclerView that uses a LinearLayoutManager: restoring a saved scroll state,
 * checking whether a holder sits at the last position, and reporting item positions as they come
 * into view. trackVisibleItems registers a one-shot layout listener and a permanent scroll
 * listener that share two captured variables holding the last reported window. Because of that
 * shared window, a scroll reports only positions outside the range already seen.
 */
package com.dalsaLix.utils.extentions.common

import android.os.Parcelable
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A null saved state means there is nothing to restore, so the list starts from the top instead.
 */
fun LinearLayoutManager.restoreScrollState(topItem: Parcelable?) {
    if (topItem != null) {
        onRestoreInstanceState(topItem)
    } else {
        scrollToPosition(0)
    }
}

/**
 * With an empty adapter the target position is -1, the same value as NO_POSITION.
 */
fun RecyclerView.ViewHolder.isLastItem(adapter: RecyclerView.Adapter<*>) =
    adapterPosition == adapter.itemCount - 1

inline fun RecyclerView.trackVisibleItems(crossinline onItemVisible: (position: Int) -> Unit) {
    // These two variables hold the last reported window, and -1 means nothing has been reported
    // yet.
    var lastFirstVisibleItem = -1
    var lastLastVisibleItem = -1

    // Removed after its first call that finds visible items, so the initial window is reported once
    // and not on every later layout.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val layoutManager = layoutManager as? LinearLayoutManager ?: return
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            // No laid-out children yet, so the listener stays registered and tries again on the
            // next layout pass.
            if (firstVisibleItem == RecyclerView.NO_POSITION) return
            for (i in firstVisibleItem..lastVisibleItem) {
                onItemVisible(i)
            }
            lastFirstVisibleItem = firstVisibleItem
            lastLastVisibleItem = lastVisibleItem
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })

    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            for (i in firstVisibleItem..lastVisibleItem) {
                // Example: the previous window was 3..7 and the new one is 5..9, so only 8 and 9
                // are reported.
                if (lastFirstVisibleItem > i || i > lastLastVisibleItem) {
                    onItemVisible(i)
                }
            }

            lastFirstVisibleItem = firstVisibleItem
            lastLastVisibleItem = lastVisibleItem
        }
    })
}
