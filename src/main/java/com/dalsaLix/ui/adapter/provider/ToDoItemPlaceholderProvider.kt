package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.ui.common.FlickerLoadingContainerView
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.FlickerLoadingView

class ToDoItemPlaceholderProvider : BaseItemProvider<ToDoItem.Placeholder>() {
    override val itemViewType: Int = IdFabric.ViewTypes.TODO_TASK_PLACEHOLDER
    override val layoutId: Int = R.layout.fork_recycle_item_placeholder_todo_task

    /**
     * Null until the setter is called. Rows bound before that receive null, and rows that are
     * already bound keep their value until they are rebound.
     */
    private var globalFlickerLoadingView: FlickerLoadingView? = null

    fun setGlobalFlickerLoadingView(globalFlickerLoadingView: FlickerLoadingView?) {
        this.globalFlickerLoadingView = globalFlickerLoadingView
    }

    override fun convert(helper: BaseViewHolder, item: ToDoItem.Placeholder) {
        helper.setThemedBackgroundColor(R.id.frame_root, Theme.key_windowBackgroundWhite)
            .applyForView<FlickerLoadingContainerView>(R.id.flickerLoading) {
                setViewType(FlickerLoadingView.TODO_TASKS_TYPE)
                setGlobalGradientView(globalFlickerLoadingView)
            }
    }
}
