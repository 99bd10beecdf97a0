package com.dalsaLix.fork.utils

import android.view.View

/**
 * One page of a tabbed pager: its tab's title and icon (-1 or 0 for none) and the view it shows.
 */
abstract class AbstractTabbedViewPage(
    open val title: CharSequence,
    open val icon: Int,
) {
    abstract fun getView(): View
}
