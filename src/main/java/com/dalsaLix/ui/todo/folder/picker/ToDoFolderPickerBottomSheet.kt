/*
 * Shows a bottom sheet that lists the to-do folders held by the presenter and reports the folder
 * the user picks through the constructor callback. fillItems builds the rows: a header, then a
 * divider and one row per folder. The Inbox row calls the callback and closes the sheet directly.
 * Every other row hands the choice to the presenter and has a long-press menu whose delete entry
 * also goes to the presenter. The presenter's side comes back through the view methods: updateList
 * rebuilds the rows, chooseFolder calls the callback, and showConfirmationDeleteFolder asks before
 * deleting.
 */
package com.dalsaLix.ui.todo.folder.picker

import android.annotation.SuppressLint
import android.content.Context
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.item.base.BottomSheetHeaderCellItem
import com.dalsaLix.fork.recycler.item.base.CircleIconTextOptionsItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.mapper.todo.displayName
import com.dalsaLix.mapper.todo.getDeleteAlertMessage
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpBottomSheetWithSimpleRecyclerListView
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import moxy.ktx.moxyPresenter
import org.koin.core.component.inject
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ItemOptions

@SuppressLint("ViewConstructor")
class ToDoFolderPickerBottomSheet(
    context: Context,
    private val callback: Callbacks.Callback1<ToDoFolder>
) : MvpBottomSheetWithSimpleRecyclerListView(context),
    ToDoFolderPickerView,
    AdapterDelegate {


    /**
     * Used only to resolve each folder's display name.
     */
    private val resourceManager: ResourceManager by inject()

    override fun getActionBarTitle(): CharSequence = forkString(R.string.todo_folder_picker_title)

    /**
     * Created through the moxy delegate, with the instance itself taken from Koin.
     */
    private val presenter by moxyPresenter { inject<ToDoFolderPickerPresenter>().value }

    /**
     * The header is always added. The divider and folder rows are added only when
     * presenter.folders is non-empty. Any exception is logged and swallowed, so the list keeps
     * whatever rows were added before the failure.
     */
    override fun fillItems(items: MutableList<SimpleItem>) {
        try {
            val folders = presenter.folders
            items.add(
                BottomSheetHeaderCellItem(
                    iconResId = R.drawable.fork_todo_folder_picker_header_icon,
                    title = actionBarTitle,
                    subtitle = forkString(R.string.todo_folder_picker_hint),
                    onCloseClickAction = { dismiss() }
                )
            )

            if (folders.isNotEmpty()) {
                items.add(DividerCellItem(fullWidth = false))
                items.addAll(
                    folders.map { folder ->
                        if (folder.smartFolder == SmartFolder.INBOX) {
                            // Inbox has no long-press options
                            object : CircleIconTextOptionsItem(
                                R.drawable.fork_todo_folder_picker_item_icon,
                                folder.displayName(resourceManager),
                                onOptionsClickAction = Callbacks.Callback2 { _, _ -> },
                                onClickAction = Callbacks.Callback {
                                    // Inbox bypasses the presenter: the callback gets the folder
                                    // and the sheet closes here.
                                    callback.invoke(folder)
                                    dismiss()
                                }
                            ) {}
                        } else {
                            object : CircleIconTextOptionsItem(
                                R.drawable.fork_todo_folder_picker_item_icon,
                                folder.displayName(resourceManager),
                                onOptionsClickAction = Callbacks.Callback2 { _, view ->
                                    ItemOptions.makeOptions(containerView, view)
                                        .add(
                                            R.drawable.msg_delete,
                                            forkString(R.string.todo_folder_delete),
                                            true
                                        ) { presenter.onDeleteFolderClick(folder) }
                                        .setOnTopOfScrim()
                                        .setDrawScrim(false).setDimAlpha(0)
                                        .show()
                                },
                                onClickAction = Callbacks.Callback {
                                    // Unlike the Inbox row, this row does not dismiss the sheet or
                                    // call the callback itself.
                                    presenter.chooseFolder(folder)
                                }
                            ) {}
                        }
                    }
                )
            }
        } catch (e: Exception) {
            e.timberErr()
        }
    }

    override fun updateList() {
        updateItems()
    }

    /**
     * Passes the folder to the callback without dismissing the sheet.
     */
    override fun chooseFolder(folder: ToDoFolder) {
        callback.invoke(folder)
    }

    override fun showConfirmationDeleteFolder(folder: ToDoFolder) {
        DialogUtils.createDialog(
            context,
            DialogModel(
                forkString(R.string.todo_folder_delete),
                folder.getDeleteAlertMessage(),
                forkString(R.string.common_cancel),
                forkString(R.string.common_delete)
            ),
            {
                // Deletion runs only from the positive button; cancelling leaves the folder
                // untouched.
                presenter.deleteFolder(folder)
            }
        ).apply {
            showDialog(this)
            // The button is styled after the dialog has been shown.
            makeRedPositiveButton()
        }
    }

    init {
        setApplyBottomPadding(false)
        setBackgroundColor(toThemedColor(Theme.key_windowBackgroundWhite))
        fixNavigationBar(toThemedColor(Theme.key_dialogBackground))
        // Horizontal padding of 6 on the list.
        recyclerListView.setHorizontalPadding(6)
        // Flag defined by the base sheet for where bulletins are positioned.
        isForkBulletinPosition = true
    }
}
