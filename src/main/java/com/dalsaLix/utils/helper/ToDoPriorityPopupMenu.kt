package com.dalsaLix.utils.helper

import android.content.Context
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.mapper.todo.mapToColor
import com.dalsaLix.mapper.todo.mapToName
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.ActionBarPopupWindow
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CustomPopupMenu

/**
 * A to-do task's priority picker: one row per priority, each in its own colour. A click hands the
 * priority on; the popup stays open for the caller to dismiss.
 */
class ToDoPriorityPopupMenu(
    context: Context,
    provider: Theme.ResourcesProvider?,
    private val resourceManager: ResourceManager,
    private val onPriprityClick: Callback1<ToDoPriority>,
    private val onDismissListener: Callback,
) : CustomPopupMenu(context, provider, false) {

    // The base class calls onCreate from its constructor, before this class's fields are set, so
    // the rows are added in init instead.
    override fun onCreate(popupLayout: ActionBarPopupWindow.ActionBarPopupWindowLayout) = Unit

    init {
        ToDoPriority.entries.forEach { priority ->
            ActionBarMenuItem.addItem(popupLayout, 0, priority.mapToName(shouldSkipNone = true), false, resourcesProvider).apply {
                priority.mapToColor(resourceManager, shouldSkipNone = true)?.let { setTextColor(it) }
                setOnClickListener { onPriprityClick.invoke(priority) }
            }
        }
    }

    override fun onDismissed() = onDismissListener.invoke()
}
