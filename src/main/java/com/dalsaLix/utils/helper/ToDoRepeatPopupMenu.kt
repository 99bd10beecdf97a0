package com.dalsaLix.utils.helper

import android.content.Context
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.mapper.todo.mapToName
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.ActionBarPopupWindow
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CustomPopupMenu

/**
 * A to-do task's repeat picker: one row per repeat, the selected one checked. A click hands the
 * repeat on; the popup stays open for the caller to dismiss.
 */
class ToDoRepeatPopupMenu(
    context: Context,
    provider: Theme.ResourcesProvider?,
    private val toDoSelectedRepeat: ToDoRepeat,
    private val onSelectRepeatClick: Callback1<ToDoRepeat?>,
    private val dismissListener: Callback,
) : CustomPopupMenu(context, provider, false) {

    // The base class calls onCreate from its constructor, before this class's fields are set, so
    // the rows are added in init instead.
    override fun onCreate(popupLayout: ActionBarPopupWindow.ActionBarPopupWindowLayout) = Unit

    init {
        ToDoRepeat.entries.forEach { repeat ->
            ActionBarMenuItem.addItem(popupLayout, 0, repeat.mapToName(shouldSkipNone = true), true, resourcesProvider).apply {
                setChecked(repeat == toDoSelectedRepeat)
                setOnClickListener { onSelectRepeatClick.invoke(repeat) }
            }
        }
    }

    override fun onDismissed() = dismissListener.invoke()
}
