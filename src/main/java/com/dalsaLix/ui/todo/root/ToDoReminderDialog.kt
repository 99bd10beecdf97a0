package com.dalsaLix.ui.todo.root

import android.content.Context
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.dialog.ItemsDetailsDialogModel
import com.dalsaLix.ui.common.ItemsDetailsBottomSheetDialog

/**
 * A task's reminder alert: the task's details, with the button that marks it done (or not done)
 * and the one that opens it.
 */
class ToDoReminderDialog(
    model: ItemsDetailsDialogModel,
    context: Context,
    markAsReadCallback: Callbacks.Callback,
    viewTaskCallback: Callbacks.Callback,
    dismissCallback: Callbacks.Callback,
) : ItemsDetailsBottomSheetDialog(context, model, markAsReadCallback, viewTaskCallback, dismissCallback)
