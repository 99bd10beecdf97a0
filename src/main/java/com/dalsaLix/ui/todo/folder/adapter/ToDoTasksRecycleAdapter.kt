/*
 * Supplies the view type for each node of a to-do task list and lets items be dragged to reorder
 * them. Each node's runtime class picks its type, and each type is drawn by one of the three
 * providers registered in init. setupReorder must run before startReorderingOnTouch: it creates
 * and keeps the ItemTouchHelper that the later call uses to start a drag.
 */
package com.dalsaLix.ui.todo.folder.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.module.LoadMoreModule
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.isDebugBuild
import com.dalsaLix.fork.extensions.isExternalDebugBuild
import com.dalsaLix.fork.recycler.BaseNodeReorderHelperCallback
import com.dalsaLix.fork.recycler.item.common.BaseNodeReorderDelegate
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.ui.adapter.provider.GlobalStateProvider
import com.dalsaLix.ui.adapter.provider.ToDoItemPlaceholderProvider
import com.dalsaLix.ui.adapter.provider.ToDoItemProvider
import com.dalsaLix.utils.extentions.common.asItem
import org.telegram.messenger.R

class ToDoTasksRecycleAdapter(
    val globalStateProvider: GlobalStateProvider,
    private val toDoItemProvider: ToDoItemProvider,
    val toDoItemPlaceholderProvider: ToDoItemPlaceholderProvider
) : BaseNodeAdapter(), LoadMoreModule {


    /**
     * Gate read only by startReorderingOnTouch; while false, drags started from a touch are
     * ignored. Long-press drag is decided separately, per node, in setupReorder.
     */
    var isReorderModeEnabled = false

    override fun getItemType(data: List<BaseNode>, position: Int): Int {

        val baseNode = data[position]
        if (baseNode is GlobalStateItem) return IdFabric.ViewTypes.GLOBAL_STATE
        if (baseNode is ToDoItem.Data) return IdFabric.ViewTypes.TODO_TASK_ITEM
        if (baseNode is ToDoItem.Placeholder) return IdFabric.ViewTypes.TODO_TASK_PLACEHOLDER
        // Unknown node type: fail loudly in debug builds, fall back to the task view type otherwise
        if (isDebugBuild() || isExternalDebugBuild()) {
            throw IllegalStateException("Stub value is used, need to add correct value")
        }
        return IdFabric.ViewTypes.TODO_TASK_ITEM
    }

    init {
        // Taps on these two child views are reported through the adapter's child-click listener
        // instead of the whole-row click.
        addChildClickViewIds(R.id.checkbox, R.id.checkbox_clickable_area)

        // Each provider handles one of the view types that getItemType can return.
        addItemProvider(toDoItemProvider.asItem())
        addItemProvider(toDoItemPlaceholderProvider.asItem())
        addItemProvider(globalStateProvider.asItem())
    }

    /**
     * Stays null until setupReorder runs.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    fun setupReorder(recyclerView: RecyclerView, reorderDelegate: BaseNodeReorderDelegate) {

        val itemTouchCallback = BaseNodeReorderHelperCallback(
            recyclerView,
            this@ToDoTasksRecycleAdapter,
            reorderDelegate,
            isLongPressDragEnabled = { node ->
                node is ToDoItem.Data && node.isReorderModeEnabled
            }
        )
        val touchHelper = ItemTouchHelper(itemTouchCallback)

        touchHelper.attachToRecyclerView(recyclerView)

        itemTouchHelper = touchHelper
    }

    fun startReorderingOnTouch(holder: RecyclerView.ViewHolder) {
        if (isReorderModeEnabled) {
            // Does nothing if setupReorder has not run yet, because the helper is still null.
            itemTouchHelper?.startDrag(holder)
        }
    }
}
