package com.dalsaLix.ui.todo.folder

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Asks for the next page when the task list is scrolled down to within [loadMoreThreshold] px of
 * its end. [isFetchingMore] holds further requests until the list has grown past the length it had
 * at the last request ([lastLoadMoreY]). A page asked for by the user's own scroll drops the task
 * that the list was to jump to.
 */
internal class RecyclerViewScrollListener(
    private val lastLoadMoreY: Ref.IntRef,
    private val isFetchingMore: Ref.BooleanRef,
    private val loadMoreThreshold: Int,
    private val fragment: ToDoFolderWithTasksFragment,
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val range = recyclerView.computeVerticalScrollRange()
        if (isFetchingMore.element && range > lastLoadMoreY.element) {
            isFetchingMore.element = false
        }
        val remaining = range - recyclerView.computeVerticalScrollOffset() - recyclerView.computeVerticalScrollExtent()
        if (!isFetchingMore.element && remaining < loadMoreThreshold) {
            isFetchingMore.element = true
            lastLoadMoreY.element = range
            fragment.presenter.onScrolledBeyondThreshold()
            fragment.presenter.loadTasks(true)
        }
    }
}
