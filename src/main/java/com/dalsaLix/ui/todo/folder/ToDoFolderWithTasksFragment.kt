/*
 * Shows the tasks of one to-do folder in a pull-to-refresh list, sends every user action to a
 * presenter bound to that folder, and lets the presenter drive the list back through the view
 * methods. onCreateView sets colors, then listeners and the scroll listener, then the recycler and
 * adapter, and returns the inflated root. Tasks are edited in one cached ChatAttachAlert, and the
 * isChatAttachedShown flag keeps a second editor from opening. Status changes and deletions are
 * shown in a timed bulletin: its delayed action commits the change and its undo button reverts it.
 * Only one bulletin exists at a time, held in the bulletin and bulletinUndo fields.
 */
package com.dalsaLix.ui.todo.folder

import android.content.Context
import android.view.Gravity
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.recycler.item.common.BaseNodeReorderDelegate
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoTaskDeleted.Companion.TodoTaskDeletedSource
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.ui.todo.base.BaseToDoTabFragment
import com.dalsaLix.ui.todo.folder.adapter.ToDoFolderDiffCallback
import com.dalsaLix.ui.todo.folder.adapter.ToDoTasksRecycleAdapter
import com.dalsaLix.ui.todo.folder.picker.ToDoFolderPickerBottomSheet
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.ToDoHelper

import kotlin.jvm.internal.Ref

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkFragmentTodoFolderWithTasksBinding
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.ChatAttachAlert
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.ItemOptions

/**
 * The folder comes in through the constructor and reaches the presenter only as a Koin parameter;
 * newInstance just calls this constructor.
 */
class ToDoFolderWithTasksFragment(private val folder: ToDoFolder) :
    BaseToDoTabFragment(),
    ToDoFolderWithTasksView,
    BaseNodeReorderDelegate {

    companion object {
        fun newInstance(folder: ToDoFolder) = ToDoFolderWithTasksFragment(folder)
    }

    /**
     * Moxy creates the presenter, and Koin resolves it with this fragment's folder as parameter,
     * so the presenter works on that one folder.
     */
    internal val presenter by moxyPresenter { getKoin().get<ToDoFolderWithTasksPresenter> { parametersOf(folder) } }

    private val toDoTasksRecycleAdapter by inject<ToDoTasksRecycleAdapter>()

    /**
     * Inflated from layoutInflater on first access; the setup calls in onCreateView are the first
     * to touch it.
     */
    private val binding by resettableLazy { ForkFragmentTodoFolderWithTasksBinding.inflate(layoutInflater) }

    private var chatAttachAlert: ChatAttachAlert? = null

    private var bulletin: Bulletin? = null
    private var bulletinUndo: Bulletin.UndoButton? = null

    /**
     * Set to true when the editor opens and set back to false in the alert's dismissInternal
     * override; while it is true, openTaskEditor does nothing.
     */
    private var isChatAttachedShown = false

    /**
     * The root refresh layout is disabled while reordering so that a pull-to-refresh cannot start
     * during a drag; the presenter and the adapter get the same mode.
     */
    override fun changeReorderMode(enabled: Boolean) {
        binding.root.isEnabled = !enabled
        presenter.changeReorderMode(enabled)
        toDoTasksRecycleAdapter.isReorderModeEnabled = enabled
    }

    /**
     * Order matters: setupListeners adds the scroll listener to the recycler before
     * setupRecycleView attaches the adapter and layout manager.
     */
    override fun onCreateView(context: Context): View {
        setupColors()
        setupListeners()
        setupRecycleView()
        return binding.root
    }

    /**
     * The injected adapter is detached from the recycler, and the cached alert is destroyed and
     * set to null so the next createChatAttachView builds a new one. hideBulletin(false) clears
     * the undo action but leaves the delayed action as it is.
     */
    override fun onDestroyView() {
        binding.todoFolderWithTasks.adapter = null
        chatAttachAlert?.onDestroy()
        chatAttachAlert?.dismiss()
        chatAttachAlert = null
        hideBulletin(false)
        super.onDestroyView()
    }

    /**
     * Only moves between two data rows reach the presenter; a drag onto a placeholder or state row
     * is ignored.
     */
    override fun onReorder(fromItem: BaseNode, toItem: BaseNode) {
        if (fromItem is ToDoItem.Data && toItem is ToDoItem.Data) {
            presenter.reorderTasks(fromItem, toItem)
        }
    }

    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        return arrayListOf(
            ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, Theme.key_windowBackgroundWhite),
            ThemeDescription(actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, Theme.key_windowBackgroundWhiteBlackText),
            ThemeDescription(
                actionBar,
                ThemeDescription.FLAG_AB_TITLECOLOR,
                Theme.key_windowBackgroundWhiteBlackText
            ),
            ThemeDescription(actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, Theme.key_actionBarWhiteSelector),
            ThemeDescription(
                binding.root,
                ThemeDescription.FLAG_BACKGROUND,
                {
                    // When the theme changes, every row is rebound and the refresh indicator color
                    // is set again.
                    toDoTasksRecycleAdapter.notifyDataSetChanged()
                    setupColors()
                },
                Theme.key_windowBackgroundWhite
            )
        )
    }

    /**
     * Both animator checks read the adapter's old list, because setDiffNewData runs later. For
     * example, a render of [Placeholder] sets the animator to null. The next render with data
     * still sees the placeholder at index 0, so the animator stays off. Only the render after that
     * turns on DefaultItemAnimator.
     */
    override fun renderItems(items: List<BaseNode>) {
        val toDoTasks = binding.todoFolderWithTasks
        val adapter = toDoTasksRecycleAdapter

        if (items.isNotEmpty() && items.first() is ToDoItem.Placeholder) {
            toDoTasks.itemAnimator = null
        } else if (toDoTasks.itemAnimator == null && adapter.itemCount > 0 && adapter.getItem(0) !is ToDoItem.Placeholder) {
            toDoTasks.itemAnimator = DefaultItemAnimator()
        }

        // Any render ends the pull-to-refresh spinner, including renders that come from load-more.
        showRefreshing(false)

        // An empty or error state item as the first row makes that row fill the list height.
        adapter.globalStateProvider.setMatchParentHeight(items.firstOrNull() is GlobalStateItem)

        // The size is compared before the diff is applied. When the count changes, the first and
        // last rows are rebound on a later frame, after the diff update. The itemCount check skips
        // this when the new list is empty.
        val shouldChangeItems = items.size != toDoTasksRecycleAdapter.data.size
        adapter.setDiffNewData(items.toMutableList())
        if (shouldChangeItems) {
            toDoTasks.post {
                if (adapter.itemCount > 0) {
                    adapter.notifyItemChanged(0)
                    adapter.notifyItemChanged(adapter.itemCount - 1)
                }
            }
        }
    }

    /**
     * Posted so the scroll runs after pending adapter updates and layout.
     */
    override fun scrollTo(index: Int) {
        val todoFolderWithTasks = binding.todoFolderWithTasks
        todoFolderWithTasks.post {
            todoFolderWithTasks.scrollToPosition(index)
        }
    }

    /**
     * Replaces the row in place; position must be a valid index into adapter.data.
     */
    override fun updateItem(position: Int, item: BaseNode) {
        toDoTasksRecycleAdapter.data[position] = item
        toDoTasksRecycleAdapter.notifyItemChanged(position)
    }

    /**
     * The row is removed by equality but announced by position, so the caller must pass a position
     * that matches the item. The new last row is then rebound on the next frame, unless the list
     * is now empty.
     */
    override fun removeItem(position: Int, item: BaseNode) {
        val adapter = toDoTasksRecycleAdapter
        adapter.data.remove(item)
        adapter.notifyItemRemoved(position)
        binding.todoFolderWithTasks.post {
            if (adapter.itemCount > 0) {
                adapter.notifyItemChanged(adapter.itemCount - 1)
            }
        }
    }

    /**
     * position may range from 0 to the current data size. After the insert, the last row is
     * rebound in the same way as in removeItem.
     */
    override fun addItem(position: Int, item: BaseNode) {
        val adapter = toDoTasksRecycleAdapter
        adapter.data.add(position, item)
        adapter.notifyItemInserted(position)
        binding.todoFolderWithTasks.post {
            if (adapter.itemCount > 0) {
                adapter.notifyItemChanged(adapter.itemCount - 1)
            }
        }
    }

    /**
     * The alert reports save, status change and deletion of the edited task, and each goes to the
     * presenter; deletion is tagged with the TASK_DETAILS source.
     */
    override fun openTaskEditor(task: ToDoTask) {
        if (isChatAttachedShown) return

        val chatAttachAlert = createChatAttachView()
        isChatAttachedShown = true
        chatAttachAlert.enableEditToDoTaskMode(
            task,
            { presenter.saveEditedTask(it!!) },
            { presenter.onChangeStatusTaskAction(it!!) },
            {
                presenter.onDeleteTaskAction(
                    it!!,
                    TodoTaskDeletedSource.TASK_DETAILS
                )
            }
        )
        // When another dialog is already visible, the alert is shown by itself instead of through
        // showDialog.
        if (visibleDialog != null) {
            chatAttachAlert.show()
        } else {
            showDialog(chatAttachAlert)
        }

    }

    override fun showRefreshing(show: Boolean) {
        binding.root.isRefreshing = show
    }

    /**
     * Marks the current page as finished so paging can continue, then renders the full list
     * through the same path as a refresh.
     */
    override fun onLoadMoreItems(items: List<BaseNode>) {
        toDoTasksRecycleAdapter.loadMoreModule.loadMoreComplete()
        renderItems(items)
    }

    /**
     * Ends paging for this list, with the load-more footer hidden.
     */
    override fun onLoadMoreComplete() {
        toDoTasksRecycleAdapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun onLoadMoreError() {
        toDoTasksRecycleAdapter.loadMoreModule.loadMoreFail()
    }

    /**
     * Uses the same call as a finished page, so the next scroll near the end can request another
     * page.
     */
    override fun resetLoadMore() {
        toDoTasksRecycleAdapter.loadMoreModule.loadMoreComplete()
    }

    override fun onResume() {
        super.onResume()
        chatAttachAlert?.onResume()
        if (chatAttachAlert != null && ToDoHelper.isLinkClicked) {
            ToDoHelper.isLinkClicked = false
            isChatAttachedShown = true
            chatAttachAlert?.show()
        }
    }

    override fun onPause() {
        chatAttachAlert?.onPause()
        super.onPause()
    }

    /**
     * The positive button deletes with the CONTEXT_MENU source; the red styling is applied only
     * after showDialog has shown the dialog.
     */
    override fun showConfirmRemoveTask(model: DialogModel, task: ToDoTask) {
        val dialog = DialogUtils.createDialog(context, model, {
            presenter.onDeleteTaskAction(task, TodoTaskDeletedSource.CONTEXT_MENU)
        })
        showDialog(dialog)
        dialog.makeRedPositiveButton()
    }

    /**
     * action commits the status change when the bulletin times out; the undo action hands the task
     * and its list index back to the presenter.
     */
    override fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int) {
        showTaskActionBulletin(
            text = text,
            action = {
                presenter.changeTaskStatus(task)
            },
            undoAction = {
                presenter.undoTaskStatusChanging(task, index)
            }
        )
    }

    /**
     * The deletion is committed only through the delayed action; undo asks the presenter to
     * restore the task.
     */
    override fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask) {
        showTaskActionBulletin(
            text,
            action = {
                presenter.deleteTask(task)
            },
            undoAction = {
                presenter.undoDeleteTask(task)
            }
        )
    }

    /**
     * The undo action becomes a no-op, so hiding never reverts anything. The delayed action
     * becomes a no-op only when isResetDelayedAction is true.
     */
    override fun hideBulletin(isResetDelayedAction: Boolean) {
        bulletinUndo?.setUndoAction { }
        if (isResetDelayedAction) {
            bulletinUndo?.setDelayedAction { }
        }
        bulletin?.hide()
        bulletin = null
        bulletinUndo = null
    }

    /**
     * Hides any earlier bulletin first, keeping that bulletin's delayed action. The new one then
     * shows with a countdown timer for 5000 ms.
     */
    private fun showTaskActionBulletin(text: String, action: () -> Unit, undoAction: () -> Unit) {
        hideBulletin(false)

        val layout = Bulletin.SimpleLayout(context, resourceProvider).apply {
            setTimer()
            textView.text = text
        }
        val undoBottom = Bulletin.UndoButton(context, true, true, resourceProvider).apply {
            // setUndoAction returns the button, so bulletinUndo holds this button for hideBulletin
            // to change later.
            bulletinUndo = setUndoAction { undoAction() }
            setDelayedAction { action() }
        }
        layout.setButton(undoBottom)
        bulletin = Bulletin.make(this, layout, 5000).apply {
            hideAfterBottomSheet(false)
            show()
        }
    }

    /**
     * A 50 dp bottom padding is added. The animator starts as null and is turned on later by
     * renderItems.
     */
    private fun setupRecycleView() {
        binding.todoFolderWithTasks.setPadding(
            binding.todoFolderWithTasks.paddingLeft,
            binding.todoFolderWithTasks.paddingTop,
            binding.todoFolderWithTasks.paddingRight,
            dpToPx(50)
        )
        binding.todoFolderWithTasks.itemAnimator = null

        toDoTasksRecycleAdapter.globalStateProvider.setMatchParentHeight(false)
        toDoTasksRecycleAdapter.setDiffCallback(ToDoFolderDiffCallback())
        setupLoadMore(toDoTasksRecycleAdapter)

        // Loading placeholders are drawn with one shimmer cell of the to-do task type.
        val toDoItemPlaceholderProvider = toDoTasksRecycleAdapter.toDoItemPlaceholderProvider
        toDoItemPlaceholderProvider.setGlobalFlickerLoadingView(
            FlickerLoadingView(parentActivity).apply {
                setViewType(FlickerLoadingView.TODO_TASKS_TYPE)
                setIsSingleCell(true)
                setIgnoreHeightCheck(false)
                setColors(Theme.key_windowBackgroundWhite, Theme.key_listSelector, Theme.key_listSelector)
            }
        )

        // In reorder mode the long press is consumed and no menu opens. The listener returns true
        // for every row, so a long press is always consumed.
        toDoTasksRecycleAdapter.setOnItemLongClickListener { _, view, position ->
            if (toDoTasksRecycleAdapter.isReorderModeEnabled) {
                return@setOnItemLongClickListener true
            }

            val item = toDoTasksRecycleAdapter.getItem(position)
            if (item is ToDoItem.Data) {
                // The menu is anchored to the bottom right and shifted across by the display width
                // minus 4 dp.
                ItemOptions.makeOptions(this@ToDoFolderWithTasksFragment, view)
                    .setGravity(Gravity.BOTTOM or Gravity.RIGHT)
                    .translate(AndroidUtilities.displaySize.x.toFloat() - dpToPx(4), 0f)
                    .add(
                        R.drawable.fork_custom_order,
                        forkString(R.string.common_reorder)
                    ) {
                        presenter.onReorderClick()
                    }
                    .add(
                        R.drawable.msg_edit,
                        forkString(R.string.todo_edit_task_title)
                    ) {
                        presenter.onOpenTaskClick(item)
                    }
                    .add(
                        R.drawable.msg_folders,
                        forkString(R.string.todo_task_move_to_folder)
                    ) {
                        // The picked folder is saved as the task's folder, as an edit is.
                        lateinit var picker: ToDoFolderPickerBottomSheet
                        // picker is declared lateinit so the callback can dismiss its own sheet.
                        // It is dismissed only if still showing.
                        picker = ToDoFolderPickerBottomSheet(parentActivity) { folder ->
                            if (picker.isShowing) picker.dismiss()
                            presenter.saveEditedTask(item.task.copy(folder = folder))
                        }
                        showDialog(picker)
                    }
                    .add(
                        R.drawable.msg_delete,
                        forkString(R.string.todo_task_delete),
                        true
                    ) {
                        // The menu only tells the presenter; nothing is deleted here.
                        presenter.onRemoveTaskClick(item.task)
                    }.show()
            }

            true
        }
        // Tapping a data row opens it; placeholder and state rows do nothing.
        toDoTasksRecycleAdapter.setOnItemClickListener { _, _, position ->
            val item = toDoTasksRecycleAdapter.getItem(position)
            if (item is ToDoItem.Data) {
                presenter.onOpenTaskClick(item)
            }
        }
        toDoTasksRecycleAdapter.setOnItemChildClickListener { _, view, position ->
            val item = toDoTasksRecycleAdapter.getItem(position)
            if (item is ToDoItem.Data) {
                // Both the checkbox and its larger touch area toggle the task's status.
                when (view.id) {
                    R.id.checkbox,
                    R.id.checkbox_clickable_area -> presenter.onChangeStatusTaskAction(item.task)
                }
            }
        }

        // This fragment is passed as the reorder delegate, so finished drags arrive in onReorder.
        toDoTasksRecycleAdapter.setupReorder(binding.todoFolderWithTasks, this)

        binding.todoFolderWithTasks.adapter = toDoTasksRecycleAdapter
        binding.todoFolderWithTasks.layoutManager = LinearLayoutManager(parentActivity)
    }

    /**
     * The Ref holders give the listener a mutable last load position and fetching flag that
     * persist between scroll callbacks; the threshold is 50 dp.
     */
    private fun setupRecyclerViewScrollListener() {
        val loadMoreThreshold = dpToPx(50)
        val lastLoadMoreY = Ref.IntRef()
        val isFetchingMore = Ref.BooleanRef()

        binding.todoFolderWithTasks.addOnScrollListener(
            RecyclerViewScrollListener(
                lastLoadMoreY,
                isFetchingMore,
                loadMoreThreshold,
                this
            )
        )
    }

    private fun setupColors() {
        binding.root.setColorSchemeColors(getThemedColor(Theme.key_chats_actionBackground))
    }

    /**
     * The library starts the next page when five items remain before the end; loadTasks(true) asks
     * the presenter for more.
     */
    private fun setupLoadMore(adapter: ToDoTasksRecycleAdapter) {
        with(adapter.loadMoreModule) {
            preLoadNumber = 5
            setOnLoadMoreListener {
                presenter.loadTasks(true)
            }
        }
    }

    /**
     * Pull-to-refresh and the state row's retry button both call refreshData.
     */
    private fun setupListeners() {
        binding.root.setOnRefreshListener {
            presenter.refreshData()
        }
        toDoTasksRecycleAdapter.globalStateProvider.setOnRetryButtonClickAction {
            presenter.refreshData()
        }

        setupRecyclerViewScrollListener()

        Bulletin.addDelegate(this, ToDoBulletinDelegate())
    }

    /**
     * The alert is built once and reused until onDestroyView clears it. Its dismissal clears
     * isChatAttachedShown and requests adjust-resize again for this fragment; dismissal animations
     * also request adjust-resize. Its button delegate ignores every press.
     */
    private fun createChatAttachView(): ChatAttachAlert {
        if (chatAttachAlert == null) {
            chatAttachAlert =
                object : ChatAttachAlert(context, this, false, false, false, resourceProvider) {
                    override fun dismissInternal() {
                        isChatAttachedShown = false
                        AndroidUtilities.requestAdjustResize(
                            this@ToDoFolderWithTasksFragment.parentActivity,
                            this@ToDoFolderWithTasksFragment.classGuid
                        )
                        super.dismissInternal()
                    }

                    override fun onDismissAnimationStart() {
                        AndroidUtilities.requestAdjustResize(
                            this@ToDoFolderWithTasksFragment.parentActivity,
                            this@ToDoFolderWithTasksFragment.classGuid
                        )
                    }
                }.apply {
                    setDelegate(object : ChatAttachAlert.ChatAttachViewDelegate {
                        override fun didPressedButton(
                            buttonId: Int,
                            arg: Boolean,
                            notify: Boolean,
                            scheduleDate: Int,
                            scheduleRepeatPeriod: Int,
                            effectId: Long,
                            invertMedia: Boolean,
                            payStars: Boolean,
                            monoForumPeer: Long
                        ) = Unit
                    })
                }
        }
        // The field was assigned above if it was null, so this never fails here.
        return requireNotNull(chatAttachAlert)
    }

}
