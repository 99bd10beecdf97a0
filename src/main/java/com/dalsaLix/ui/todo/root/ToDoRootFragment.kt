/*
 * Drives a to-do screen with one tab per folder in a pager, a task list used for search results, a
 * bottom input bar for new tasks and an action bar with search, options and a Done button for
 * reorder modes. A Moxy presenter owns the data and calls back into the view methods here, such as
 * updateFolders, renderItems, the bulletin methods and the reorder toggles, while user actions go
 * back to the presenter. updateFolders rebuilds the tab list in pageTabs, and
 * presenter.setupNavigationRouter is called next, followed by onSetupNavigationRouter, which
 * replaces the pager at child index 0. pageTabs feeds getPages, the tab long-click and delete
 * callbacks, and the per-tab fragments. isTaskReordered and the presenter's folder reorder flag
 * are checked by back handling, swipe-back and slide gestures.
 */
package com.dalsaLix.ui.todo.root

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.InputFilter
import android.util.StateSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric
import com.dalsaLix.di.module.TODO_TABS_NAVIGATOR
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.pxToDp
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.ui.view.LazyTabbedViewPager
import com.dalsaLix.fork.utils.TabbedFragmentPage
import com.dalsaLix.fork.utils.TabbedViewPagerDelegate
import com.dalsaLix.mapper.todo.displayName
import com.dalsaLix.mapper.todo.mapToUi
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.common.deeplink.DeepLinkParams
import com.dalsaLix.model.dialog.ItemsDetailsDialogModel
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.model.todo.ToDoNavigationTab
import com.dalsaLix.navigation.common.configuration.NavigationConfiguration
import com.dalsaLix.navigation.common.configuration.NavigationViewConfiguration
import com.dalsaLix.navigation.common.router.base.BaseNavigationRouter
import com.dalsaLix.navigation.common.router.base.NavigationRouter
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderCreated.Companion.TodoFolderCreatedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderDeleted.Companion.TodoFolderDeletedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFoldersOpened.Companion.TodoFoldersOpenedSource
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.ai.chat.SimpleChatEnterViewDelegate
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.common.LightStatusBarResourceProvider
import com.dalsaLix.ui.todo.base.BaseToDoTabFragment
import com.dalsaLix.ui.todo.folder.ToDoFolderWithTasksFragment
import com.dalsaLix.ui.todo.folder.adapter.ToDoFolderDiffCallback
import com.dalsaLix.ui.todo.folder.adapter.ToDoTasksRecycleAdapter
import com.dalsaLix.ui.todo.folder.settings.ToDoFoldersSettingsFragment
import com.dalsaLix.ui.todo.folder.settings.folder.ToDoFolderFragment
import com.dalsaLix.ui.todo.schedule.ToDoScheduleOptionsBottomSheet
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.common.removeSelfFromParent
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.ToDoHelper
import moxy.ktx.moxyPresenter
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkFragmentTodoAppsBinding
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.ActionBarMenuSubItem
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.Theme.key_actionBarWhiteSelector
import org.telegram.ui.ActionBar.Theme.key_listSelector
import org.telegram.ui.ActionBar.Theme.key_profile_tabSelectedLine
import org.telegram.ui.ActionBar.Theme.key_profile_tabSelectedText
import org.telegram.ui.ActionBar.Theme.key_profile_tabSelector
import org.telegram.ui.ActionBar.Theme.key_profile_tabText
import org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhite
import org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteBlackText
import org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteGrayText
import org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteGrayText2
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.ChatAttachAlert
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.Premium.DoubledLimitsBottomSheet
import org.telegram.ui.Components.Premium.LimitReachedBottomSheet
import org.telegram.ui.Components.StickerEmptyView
import org.telegram.ui.Components.ViewPagerFixed
import org.telegram.ui.FilterCreateActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.Stories.recorder.HintView2

/**
 * Implements the presenter's view contract, the navigation view configuration and the pager
 * delegate that supplies pages from pageTabs; deepLinkParams is used only to build the presenter.
 */
class ToDoRootFragment(
    deepLinkParams: DeepLinkParams.ToDoParams?
) : MvpFragment(),
    ToDoRootView,
    NavigationViewConfiguration,
    TabbedViewPagerDelegate<TabbedFragmentPage> {

    companion object {
        /**
         * JvmOverloads gives Java callers a no-argument overload that passes null deep-link
         * parameters.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            deepLinkParams: DeepLinkParams.ToDoParams? = null
        ): ToDoRootFragment = ToDoRootFragment(deepLinkParams)
    }

    // Resolved through the given providers: an inlined inject would take their JVM names.
    private val presenter: ToDoRootPresenter by moxyPresenter {
        // Moxy creates the presenter once per view and passes deepLinkParams to the provider as
        // Koin parameters.
        ToDoRootPresenterProvider(this, null) { parametersOf(deepLinkParams) }() as ToDoRootPresenter
    }
    /**
     * Resolved on first use, like the router and the adapter below.
     */
    private val resourceManager: ResourceManager by lazy { ResourceManagerProvider(this, null, null)() as ResourceManager }
    @Suppress("UNCHECKED_CAST")
    private val navigationRouter: NavigationRouter<BaseToDoTabFragment> by lazy { NavigationRouterProvider(this, TODO_TABS_NAVIGATOR, null)() as NavigationRouter<BaseToDoTabFragment> }
    private val toDoTasksRecycleAdapter: ToDoTasksRecycleAdapter by lazy { ToDoTasksRecycleAdapterProvider(this, null, null)() as ToDoTasksRecycleAdapter }

    /**
     * The layout binding is inflated from the fragment's layoutInflater the first time it is read.
     */
    private val binding: ForkFragmentTodoAppsBinding by resettableLazy { ForkFragmentTodoAppsBinding.inflate(layoutInflater) }
    /**
     * Reads the root's child 0 on every access because onSetupNavigationRouter swaps in a new
     * pager at that index; a reference held from before that swap points at the detached pager.
     */
    private val tabbedPager: LazyTabbedViewPager get() = binding.root.getChildAt(0) as LazyTabbedViewPager

    /**
     * The current undo bulletin and its button; both are cleared together by hideBulletin.
     */
    private var bulletin: Bulletin? = null
    private var bulletinUndo: Bulletin.UndoButton? = null
    /**
     * One attach alert, created lazily by createChatAttachView and reused for every task edit.
     */
    private var chatAttachAlert: ChatAttachAlert? = null

    private var commentView: ChatActivityEnterView? = null
    private var doneItem: ActionBarMenuItem? = null
    private var doneItemAnimator: AnimatorSet? = null
    private var emptyView: StickerEmptyView? = null
    private var hint: HintView2? = null
    /**
     * True while tasks are being reordered; it blocks tab actions, the back action and slide
     * gestures, and it disables pager swiping.
     */
    private var isTaskReordered: Boolean = false
    /**
     * Time when a slide last cancelled a reorder; slides and swipe-back are refused for 700 ms
     * after it.
     */
    private var lastTimeBeginSlideChecking: Long = 0
    private var optionsItem: ActionBarMenuItem? = null
    private var searchItem: ActionBarMenuItem? = null

    private var toDoSortPopupWrapper: ToDoSortPopupWrapper? = null
    private var toggleCompletedTasksItem: ActionBarMenuSubItem? = null

    /**
     * The tab at index i always has id i, because updateFolders assigns ids from the folder index.
     */
    private var pageTabs: List<ToDoNavigationTab> = emptyList()

    /**
     * Inline with a lambda so the message string is built only when logging is enabled.
     */
    private inline fun logToDo(message: () -> String) {
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d(toDoLogger.tagPrefix + " " + message())
        }
    }

    /**
     * Does nothing until updateFolders has filled pageTabs. It then clears the router, drops the
     * old pager, inserts a fresh one at index 0 and initialises the router with a copy of the
     * tabs. Any exception is only logged, so a failure partway through can leave the new pager
     * without its tab setup.
     */
    override fun onSetupNavigationRouter(isFoldersReorderModeEnabled: Boolean) {
        try {
            if (pageTabs.isEmpty()) return

            navigationRouter.clean()
            tabbedPager.removeSelfFromParent()
            binding.root.addView(LazyTabbedViewPager(context), 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
            navigationRouter.init(NavigationConfiguration(this, pageTabs.toMutableList()))

            // Keeps the new pager in a local so the getter is not re-run for each call below.
            val tabbedPager = tabbedPager
            tabbedPager.init(
                this,
                ViewPagerFixed.TabsView.TabType.TITLE_WITH_ICON_END,
                40,
                true
            )

            val tabsView = tabbedPager.tabsView
            tabsView.apply {
                elevation = dpToPx(2).toFloat()
                setColors(
                    key_profile_tabSelectedLine,
                    key_profile_tabSelectedText,
                    key_profile_tabText,
                    key_profile_tabSelector,
                    key_windowBackgroundWhite
                )
                // The tab strip shows its editing state when folder reorder mode is on.
                setIsEditing(isFoldersReorderModeEnabled)

                // Returning false while Done is visible (in either reorder mode) ignores the long
                // press; otherwise the folder menu opens and the press is consumed.
                setOnTabLongClick { position, view ->
                    if (doneItem?.visibility == View.VISIBLE) return@setOnTabLongClick false

                    val folder = pageTabs[position].folder
                    showContextMenuFolder(view as ViewPagerFixed.TabsView.TabView, folder)
                    return@setOnTabLongClick true
                }
            }

            tabbedPager.pager.setTabsViewDelegate(
                object : ViewPagerFixed.TabsView.TabsViewDelegate() {
                    // The id is used as an index into pageTabs, which is valid because tab ids
                    // equal their positions.
                    override fun onDeletePressed(id: Int) {
                        val folder = pageTabs[id].folder
                        presenter.onRemoveFolderAction(folder, TodoFolderDeletedSource.TAB_BAR)
                    }

                    // The new order list goes unchanged to the presenter, which persists the
                    // folder order.
                    override fun onForkTabsReordered(newOrder: MutableList<Int>) {
                        presenter.onTabsReordered(newOrder)
                    }

                    // All tab actions are refused while tasks are being reordered.
                    override fun canPerformActions(): Boolean = !isTaskReordered
                }
            )
        } catch (e: Exception) {
            e.timberErr()
        }
    }

    /**
     * Rebuilds the tabs from the folder list, keeping the selected tab and the tab strip's scroll
     * position across the rebuild.
     */
    override fun updateFolders(folders: List<ToDoFolder>) {
        logToDo {
            "updateFolders() | folders: $folders, currentPosition: ${tabbedPager.tabsView.currentPosition}"
        }
        try {
            // Index of the inbox folder, whose tab cannot be deleted
            var inboxIndex = Int.MIN_VALUE
            // A new folder fragment is created for every tab on each update; shared folders (isOwn
            // false) get an end icon, and own folders get icon 0.
            pageTabs = folders.mapIndexed { index, folder ->
                if (folder.smartFolder == SmartFolder.INBOX) {
                    inboxIndex = index
                }
                // Using the index as id keeps pageTabs[id], the router's fragment ids and
                // getViewByFragmentId(index) aligned.
                ToDoNavigationTab(
                    id = index,
                    folder = folder,
                    page = TabbedFragmentPage(
                        title = folder.displayName(resourceManager),
                        icon = if (folder.isOwn) 0 else R.drawable.fork_tab_shared_filled,
                        fragment = ToDoFolderWithTasksFragment.newInstance(folder),
                        provideViewAction = { (navigationRouter as BaseNavigationRouter<BaseToDoTabFragment>).getViewByFragmentId(index) }
                    )
                )
            }
            // These are read from the current pager before the presenter is asked to set up
            // navigation, so they describe the strip as the user last saw it.
            val currentPosition = tabbedPager.tabsView.currentPosition
            val findFirstVisibleItemPosition = (tabbedPager.tabsView.tabsContainer.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val childAt = tabbedPager.tabsView.tabsContainer.getChildAt(0)
            // A first child scrolled 20 px off the left edge gives offset -20, which is restored
            // together with its position below.
            val offset = childAt?.left ?: 0

            logToDo {
                "updateFolders() before | currentPosition: $currentPosition"
            }

            // The tabbedPager calls after this read child 0 again, so they act on whatever pager
            // sits there once this call returns.
            presenter.setupNavigationRouter()

            // Marks the inbox tab so the strip offers no delete for it.
            tabbedPager.pager.setTabIdNotDelete(inboxIndex)
            tabbedPager.pager.fillTabs(false)
            tabbedPager.initAdapter()
            // Reselects the position captured before the rebuild, not a folder id, so if folders
            // were inserted before it, a different folder ends up selected.
            presenter.selectTab(currentPosition)

            // Restore the scroll offset of the rebuilt tab strip
            if (childAt != null) {
                // Posted so the rebuilt strip is laid out before it is scrolled; for example,
                // first visible tab 3 with offset -20 becomes scrollToPositionWithOffset(3, -20).
                tabbedPager.tabsView.tabsContainer.post {
                    (tabbedPager.tabsView.tabsContainer.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        findFirstVisibleItemPosition,
                        offset
                    )
                }
            }

            logToDo {
                "updateFolders() after | currentPosition: ${tabbedPager.tabsView.currentPosition}"
            }
        } catch (e: Exception) {
            e.timberErr()
        }
    }

    /**
     * Called by the presenter when a tab should become active.
     */
    override fun onTabSelected(position: Int) {
        val tabbedPager = tabbedPager
        logToDo {
            "onTabSelected() | position: $position, currentPosition: ${tabbedPager.pager.currentPosition}, adapter exists: ${tabbedPager.pager.adapter != null}"
        }
        // When a swipe caused the selection, the pager is already at position and nothing is
        // scrolled; before an adapter exists the call is skipped.
        if (tabbedPager.pager.currentPosition != position && tabbedPager.pager.adapter != null) {
            tabbedPager.tabsView.scrollToTab(pageTabs[position].id, position)
        }
    }

    /**
     * Builds a reminder dialog whose buttons either change the task status or open the task, and
     * both actions dismiss the current dialog first.
     */
    override fun openReminder(
        model: ItemsDetailsDialogModel,
        task: ToDoTask
    ) {
        logToDo { "openReminder() | task: $task, visibleDialog: $visibleDialog" }
        val dialog = ToDoReminderDialog(
            model = model,
            context = context,
            markAsReadCallback = {
                dismissCurrentDialog()
                if (!task.status.isCompleted()) {
                    // The completion event is tracked only when the task was not completed before
                    // the status change is requested.
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.TodoReminderAlertMarkAsCompleted
                    )
                }
                presenter.onChangeStatusTaskAction(task)
            },
            viewTaskCallback = {
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TodoReminderAlertViewTask
                )
                dismissCurrentDialog()

                presenter.onOpenTaskAction(task.mapToUi(resourceManager))
            },
            dismissCallback = {}
        )
        // When another dialog is already on screen, the reminder is shown by itself on top of it
        // instead of going through the fragment's dialog slot.
        if (visibleDialog != null) {
            dialog.show()
        } else {
            reliableShowDialog(dialog)
        }
    }

    /**
     * Puts the shared attach alert into task-edit mode with save, status and delete callbacks to
     * the presenter, then shows it the same way openReminder shows its dialog.
     */
    override fun openTaskEditor(task: ToDoTask) {
        logToDo { "openTaskEditor() | task: $task, visibleDialog: $visibleDialog" }
        val alert = createChatAttachView().apply {
            enableEditToDoTaskMode(
                task,
                { presenter.saveEditedTask(it) },
                { presenter.onChangeStatusTaskAction(it) },
                { presenter.onDeleteTaskAction(it) }
            )
        }
        if (visibleDialog != null) {
            alert.show()
        } else {
            reliableShowDialog(alert)
        }
    }

    override fun showShareFolderDialog(folder: ToDoFolder) {
        logToDo { "showShareFolderDialog() | folder: $folder" }
        // The same visible-dialog rule applies, except the fallback here is showDialog.
        val sheet = FilterCreateActivity.FilterInvitesBottomSheet(this, null, null, folder)
        if (visibleDialog != null) {
            sheet.show()
        } else {
            showDialog(sheet)
        }
    }

    /**
     * Public entry point that lets a caller forward new deep-link parameters to an already-open
     * screen.
     */
    fun handleDeepLinkParams(deepLinkParams: DeepLinkParams.ToDoParams) {
        presenter.handleDeepLinkParams(deepLinkParams)
    }

    /**
     * The empty view must be created before setupRecycleView, which passes it to the adapter with
     * a non-null assertion. The input bar and the listeners wait for a post so they run once the
     * root has been handed back and attached.
     */
    override fun onCreateView(context: Context): View {
        setResourceProvider(LightStatusBarResourceProvider())

        setupActionBar()
        setupEmptyView()
        setupRecycleView()
        setupColors()
        binding.root.post {
            setupInputBar()
            setupListeners()
            // Asks for adjust-resize so the keyboard resizes the window.
            AndroidUtilities.requestAdjustResize(parentActivity, classGuid)
        }
        return binding.root
    }

    override fun showSendLoading(isLoading: Boolean, isSendVisible: Boolean) {
        commentView?.showLoading(isLoading, isSendVisible)
    }

    /**
     * Creates the task input bar, configures it, limits its text field, attaches it at the bottom
     * of the root and keeps it in commentView.
     */
    private fun setupInputBar() {
        ToDoInputBar(
            context = parentActivity,
            parentFragment = binding.root
        ).apply {
            setDelegate(object : SimpleChatEnterViewDelegate() {
                override fun onCustomStartButtonClick() {
                    // The custom start button opens the schedule options through the presenter.
                    presenter.onToDoScheduledButtonClick()
                }

                override fun onMessageSend(
                    message: CharSequence?,
                    notify: Boolean,
                    scheduleDate: Int,
                    scheduleRepeatPeriod: Int,
                    effectId: Long
                ) {
                    // Only the text goes to the presenter; notify, schedule and effect arguments
                    // are ignored.
                    presenter.onMessageSend(message)
                }

                override fun onTextChanged(text: CharSequence?, bigChange: Boolean, fromDraft: Boolean) {
                    // Each edit refreshes the send button state.
                    updateSendButtonState()
                }
            })

            markAsForkInput()
            initProgressButton()
            allowBlur = false
            sendButtonInternal.isLongClickable = false
            isFocusable = true
            isClickable = true
            setAllowStickersAndGifs(false, false, false, false)
            setForceShowSendButton(true, true)
            setPadding(0, 0, 0, 0)
            updateRecordButton(null, null)
            setShowCustomStartButton(true)
            // Text stays in the field after sending; onMessageSendSuccess clears it only once the
            // presenter reports success.
            setClearInputAfterSending(false)
            setNoDelayWhenSending(true)
            setShowCustomStartDot(false)

            // The send button is made invisible after it was forced to show, so it still takes
            // space in the bar but cannot be seen.
            sendButtonInternal.invisible()
            setOverrideHint(forkString(R.string.todo_main_create_task_input_hint))
        }.run {
            messageEditText?.run {
                // New task titles are limited to 160 characters.
                filters = arrayOf(
                    InputFilter.LengthFilter(160)
                )

                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        // Relayout and adjust-resize are posted on focus so the bar moves above
                        // the keyboard once it opens.
                        post {
                            binding.root.requestLayout()
                            AndroidUtilities.requestAdjustResize(
                                this@ToDoRootFragment.parentActivity,
                                this@ToDoRootFragment.classGuid
                            )
                        }
                    }
                }
            }

            binding.root.addView(
                this,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM or Gravity.LEFT)
            )

            // Set last, so commentView stays null until the bar is in the hierarchy; every use of
            // it is null-safe.
            commentView = this
        }
    }

    override fun onMessageSendSuccess() {
        commentView?.setFieldText("")
    }

    /**
     * Asks the presenter to build the navigation router, then redraws the input bar once the view
     * actions run.
     */
    override fun onViewReady() {
        presenter.setupNavigationRouter()
        postViewAction {
            commentView?.invalidate()
        }
    }

    /**
     * During either reorder mode this returns false without calling super; only when invoked is
     * true is the reorder also discarded.
     */
    override fun onBackPressed(invoked: Boolean): Boolean {
        if (isTaskReordered || presenter.isFoldersReorderModeEnabled()) {
            if (invoked) {
                presenter.changeReorderMode(enabled = false, discard = true)
            }

            return false
        }

        return super.onBackPressed(invoked)
    }

    /**
     * Activity results are forwarded to every tab fragment in the router stack, since they are not
     * added as normal fragments.
     */
    override fun onActivityResultFragment(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultFragment(requestCode, resultCode, data)
        (navigationRouter.getScreenStack() as List<BaseToDoTabFragment>).forEach {
            it.onActivityResultFragment(requestCode, resultCode, data)
        }
    }

    override fun onFragmentDestroy() {
        navigationRouter.clean()
        // Clears the global link-click flag so a later screen does not reopen an editor because of
        // it.
        ToDoHelper.isLinkClicked = false
        super.onFragmentDestroy()
    }

    /**
     * Forwards the destroy call to the tab fragments, tears down the attach alert, and removes the
     * bulletin, its delegate and the tooltip.
     */
    override fun onDestroyView() {
        (navigationRouter.getScreenStack() as List<BaseToDoTabFragment>).forEach {
            it.onDestroyView()
        }

        chatAttachAlert?.onDestroy()
        chatAttachAlert?.dismiss()
        chatAttachAlert = null

        // Passing false keeps the pending delayed action on the bulletin's undo button and clears
        // only its undo action.
        hideBulletin(isResetDelayedAction = false)
        hideTooltip()
        Bulletin.removeDelegate(this)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        emptyView?.requestLayout()
        chatAttachAlert?.onResume()
        // The flag is set elsewhere and read here: if a link was clicked while the editor was
        // open, the editor is shown again on return and the flag is reset first so it reopens only
        // once.
        if (chatAttachAlert != null && ToDoHelper.isLinkClicked) {
            ToDoHelper.isLinkClicked = false
            chatAttachAlert?.show()
        }

        (navigationRouter.getScreenStack() as List<BaseToDoTabFragment>).forEach {
            it.onResume()
        }

        // Redraw and adjust-resize are posted so they run after the resumed layout pass.
        commentView?.post {
            commentView?.invalidate()
            binding.root.requestLayout()
            AndroidUtilities.requestAdjustResize(parentActivity, classGuid)
        }
    }

    override fun onPause() {
        super.onPause()

        chatAttachAlert?.onPause()

        (navigationRouter.getScreenStack() as List<BaseToDoTabFragment>).forEach {
            it.onPause()
        }
    }

    /**
     * Shows the list in the adapter and decides whether changes animate. A first item that is a
     * placeholder removes the animator, so swapping skeletons for data is not animated. A
     * DefaultItemAnimator is installed only when the new list does not start with a placeholder
     * and the adapter already shows real, non-placeholder rows, so animations begin from the
     * second real render onward.
     */
    override fun renderItems(items: List<BaseNode>) = with(binding.todoList) {
        val itemAnimator = itemAnimator
        val isDataNotEmpty = toDoTasksRecycleAdapter.itemCount > 0 && !toDoTasksRecycleAdapter.hasEmptyView()

        if (items.isEmpty() || items.first() !is ToDoItem.Placeholder) {
            if (itemAnimator == null && isDataNotEmpty && toDoTasksRecycleAdapter.getItem(0) !is ToDoItem.Placeholder) {
                this.itemAnimator = DefaultItemAnimator()
            }
        } else {
            this.itemAnimator = null
        }

        // The empty view is shown only for an empty list.
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // The global state row fills the list height when it is the first item or when nothing is
        // shown.
        toDoTasksRecycleAdapter.globalStateProvider.setMatchParentHeight(items.firstOrNull() is GlobalStateItem || items.isEmpty())

        // The size is compared before the diff is applied; going from 10 items to 12 sets the
        // flag, going from 10 to 10 does not.
        val needNotifyFreshItems = items.size != toDoTasksRecycleAdapter.data.size
        toDoTasksRecycleAdapter.setDiffNewData(items.toMutableList())

        if (needNotifyFreshItems) {
            // After a size change the first and last rows are rebound once the diff has been laid
            // out.
            this.post {
                if (toDoTasksRecycleAdapter.itemCount > 0 && !toDoTasksRecycleAdapter.hasEmptyView()) {
                    toDoTasksRecycleAdapter.notifyItemChanged(0)
                    toDoTasksRecycleAdapter.notifyItemChanged(toDoTasksRecycleAdapter.itemCount - 1)
                }
            }
        }
    }

    /**
     * The argument means search is visible, so true hides the pager and options menu and turns on
     * the action bar shadow.
     */
    override fun setSearchVisibility(isVisible: Boolean) {
        tabbedPager.visibility = if (!isVisible) View.VISIBLE else View.GONE
        actionBar.setCastShadows(isVisible)
        optionsItem?.visibility = if (!isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Folder reorder mode only changes the tab strip and the Done button; swiping stays enabled.
     */
    override fun changeReorderMode(enabled: Boolean) {
        tabbedPager.tabsView.setIsEditing(enabled)
        showDoneItem(enabled)
    }

    /**
     * Task reorder mode also records the flag and disables pager swiping so drags are not taken as
     * page swipes.
     */
    override fun changeTasksReorderMode(enabled: Boolean) {
        isTaskReordered = enabled
        tabbedPager.pager.setSwipeDisabled(enabled)
        showDoneItem(enabled)
    }

    /**
     * The presenter deletes the folder only after the user confirms in the helper's dialog.
     */
    override fun showConfirmationRemoveFolder(folder: ToDoFolder, source: TodoFolderDeletedSource) {
        ToDoHelper.showConfirmationRemoveFolder(
            this,
            context,
            folder,
            { presenter.deleteFolder(folder, source) },
            null
        )
    }

    /**
     * A background whose luminance is above 0.7 asks for a light status bar; white has luminance
     * 1.0 and qualifies, a dark background does not.
     */
    override fun isLightStatusBar(): Boolean {
        val color = getThemedColor(key_windowBackgroundWhite)
        return ColorUtils.calculateLuminance(color) > 0.7f
    }

    /**
     * Swipe-back is refused for 700 ms after a slide cancelled reordering, and otherwise the pager
     * decides.
     */
    override fun isSwipeBackEnabled(event: MotionEvent?): Boolean {
        if ((lastTimeBeginSlideChecking + 700) > now()) {
            return false
        }

        return tabbedPager.isSwipeBackEnabled
    }

    /**
     * Pages come from pageTabs in order, so page index equals tab id.
     */
    override fun getPages(): List<TabbedFragmentPage> = pageTabs.map { it.page }

    override fun onPageChanged(
        oldPage: TabbedFragmentPage,
        newPage: TabbedFragmentPage,
        oldPosition: Int,
        newPosition: Int
    ) {
        // A page change reports only the new position to the presenter.
        presenter.selectTab(newPosition)
    }

    /**
     * Root background recolors through setupColors; then the pager's descriptions and those of
     * each tab fragment in the router stack are added.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> = arrayListOf(
        ThemeDescription(
            binding.root,
            ThemeDescription.FLAG_BACKGROUND,
            this@ToDoRootFragment::setupColors,
            key_windowBackgroundWhite
        )
    ).apply {
        addAll(tabbedPager.themeDescription)

        (navigationRouter.getScreenStack() as List<BaseToDoTabFragment>).forEach {
            addAll(it.themeDescriptions)
        }
    }

    override fun setEmptyViewText(text: String) {
        emptyView?.subtitle?.setText(text)
    }

    /**
     * Replaces any tooltip with a 5000 ms hint that removes itself from the root when hidden. It
     * is added 100 dp high at the bottom of the root with a 50 dp bottom margin.
     */
    override fun showCreateTaskTooltip(message: String) {
        hideTooltip()

        hint = HintView2(
            context,
            3
        ).apply {
            setHorizontalPadding(8)
            setDuration(5000)
            setMultilineText(false)
            setText(message)
            // The joint is offset by half the screen width minus 8 dp.
            setJointPx(1f, -AndroidUtilities.displaySize.x / 2f + AndroidUtilities.dp(8f))
            setOnHiddenListener(
                Runnable {
                    AndroidUtilities.removeFromParent(this)
                }
            )

            show()

            binding.root.addView(
                this,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    100f,
                    Gravity.BOTTOM or Gravity.FILL_HORIZONTAL,
                    0f,
                    0f,
                    0f,
                    50f
                )
            )
        }
    }

    /**
     * Safe to call with no tooltip, since hint may be null.
     */
    override fun hideTooltip() {
        AndroidUtilities.removeFromParent(hint)
        hint = null
    }

    /**
     * The sheet returns the chosen options to the presenter through onUpdateCreateTaskOptions.
     */
    override fun openToDoScheduleOptions(createTaskOptions: CreateTaskOptions?) {
        showDialog(
            ToDoScheduleOptionsBottomSheet.newInstance(
                fragment = this,
                options = createTaskOptions,
                applyCallback = presenter::onUpdateCreateTaskOptions
            )
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        presenter.onConfigurationChanged()
    }

    /**
     * The item offers the opposite of the current state: while completed tasks are hidden it
     * offers to show them, and otherwise it offers to hide them.
     */
    override fun updateCompletedTasksSubMenuItem(hideCompletedTasks: Boolean) {
        if (hideCompletedTasks) {
            toggleCompletedTasksItem?.run {
                setIcon(R.drawable.msg_message)
                setText(forkString(R.string.todo_main_menu_show_completed))
            }
        } else {
            toggleCompletedTasksItem?.run {
                setIcon(R.drawable.msg_archive_hide)
                setText(forkString(R.string.todo_main_menu_hide_completed))
            }
        }
    }

    override fun updateSelectedSortOptionSubMenuItem(selectedSortOption: ToDoSortOption) {
        toDoSortPopupWrapper?.selectedSortOption = selectedSortOption
    }

    override fun showToDoSchedulerOptionsMarker(show: Boolean) {
        commentView?.setShowCustomStartDot(show)
    }

    override fun openFolderSettings(
        openSource: TodoFoldersOpenedSource,
        recommendedFolders: List<SmartFolder>,
        folders: List<ToDoFolder>
    ) {
        reliablePresentFragment(ToDoFoldersSettingsFragment(openSource, recommendedFolders, folders))
    }

    /**
     * Ends the current page load, then renders the whole list given by the presenter.
     */
    override fun onLoadMoreItems(items: List<BaseNode>) {
        toDoTasksRecycleAdapter.loadMoreModule.loadMoreComplete()
        renderItems(items)
    }

    /**
     * loadMoreComplete lets paging continue, loadMoreEnd(true) marks that no more pages exist, and
     * loadMoreFail shows the retry state.
     */
    override fun resetLoadMore() = toDoTasksRecycleAdapter.loadMoreModule.loadMoreComplete()

    override fun onLoadMoreComplete() = toDoTasksRecycleAdapter.loadMoreModule.loadMoreEnd(true)

    override fun onLoadMoreError() = toDoTasksRecycleAdapter.loadMoreModule.loadMoreFail()

    /**
     * Replaces the row in place; position must index the adapter's current data.
     */
    override fun updateItem(position: Int, item: BaseNode) {
        toDoTasksRecycleAdapter.data[position] = item
        toDoTasksRecycleAdapter.notifyItemChanged(position)
    }

    /**
     * Removes by item equality but notifies by the given position, so the two must match. The last
     * row is rebound after the removal is laid out.
     */
    override fun removeItem(position: Int, item: BaseNode) {
        toDoTasksRecycleAdapter.run {
            data.remove(item)
            notifyItemRemoved(position)

            binding.todoList.post {
                if (itemCount > 0) {
                    notifyItemChanged(itemCount - 1)
                }
            }
        }
    }

    /**
     * Inserts at position and, like removeItem, rebinds the last row once the change has been laid
     * out.
     */
    override fun addItem(position: Int, item: BaseNode) {
        toDoTasksRecycleAdapter.run {
            data.add(position, item)
            notifyItemInserted(position)

            binding.todoList.post {
                if (itemCount > 0) {
                    notifyItemChanged(itemCount - 1)
                }
            }
        }
    }

    /**
     * The undo action is always cleared, so a later undo tap cannot fire. The delayed action is
     * cleared only on request, then the bulletin is hidden and both fields are reset.
     */
    override fun hideBulletin(isResetDelayedAction: Boolean) {
        bulletinUndo?.setUndoAction(null)

        if (isResetDelayedAction) {
            bulletinUndo?.setDelayedAction(null)
        }

        bulletin?.hide()
        bulletin = null
        bulletinUndo = null
    }

    override fun showTasksLimitsExceeded() {
        showDialog(
            LimitReachedBottomSheet(
                this,
                parentActivity,
                IdFabric.CustomType.TODO_TASKS_LIMIT,
                currentAccount,
                null
            )
        )
    }

    /**
     * Shown on the activity's last fragment rather than on this one, and skipped when there is
     * none.
     */
    override fun showToDoLimitsExceeded() {
        LaunchActivity.getSafeLastFragment()?.run {
            DoubledLimitsBottomSheet.createForkTypeInstance(
                this,
                IdFabric.CustomType.TODO_LIMITS
            ).show()
        }
    }

    /**
     * Undo bulletin: actionCallback commits the status change when the delay ends, and undo
     * restores the task at index.
     */
    override fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int) {
        showTaskActionBulletin(
            text = text,
            actionCallback = { presenter.changeTaskStatus(task) },
            cancelCallback = { presenter.undoTaskStatusChanging(task, index) }
        )
    }

    /**
     * Same pattern for deletion: the task is deleted when the delay ends unless undo restores it.
     */
    override fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask) {
        showTaskActionBulletin(
            text = text,
            actionCallback = { presenter.deleteTask(task) },
            cancelCallback = { presenter.undoDeleteTask(task) }
        )
    }

    /**
     * Slide gestures are allowed when no reorder is active. During a reorder, a slide at time t
     * records t, discards the reorder and is refused; further slides are refused until t + 700 ms.
     */
    override fun canBeginSlide(): Boolean {
        // Ignore slides right after a slide has cancelled reordering
        if ((lastTimeBeginSlideChecking + 700) > now()) return false
        if (!isTaskReordered && !presenter.isFoldersReorderModeEnabled()) return true

        lastTimeBeginSlideChecking = now()
        presenter.changeReorderMode(enabled = false, discard = true)

        return false
    }

    /**
     * Builds the folder long-press menu. Reorder appears only with more than one tab. Edit appears
     * only for non-smart folders, share only for non-smart folders the user owns, and delete for
     * every folder except the inbox. Create folder and folder settings are always present.
     */
    private fun showContextMenuFolder(tabView: ViewPagerFixed.TabsView.TabView, folder: ToDoFolder) {
        ItemOptions.makeOptions(this, tabView)
            .setScrimViewBackground(
                Theme.createRoundRectDrawable(
                    AndroidUtilities.dp(6f),
                    0,
                    toThemedColor(key_windowBackgroundWhite)
                )
            )
            .addIf(
                pageTabs.size > 1,
                R.drawable.tabs_reorder,
                telegramString(R.string.FilterReorder)
            ) {
                presenter.changeReorderMode(enabled = true, discard = false)
            }
            .add(
                R.drawable.fork_create_folder,
                forkString(R.string.todo_folder_create)
            ) {
                presentFragment(
                    ToDoFolderFragment.newInstance(TodoFolderCreatedSource.TAB_BAR_CONTEXT_MENU)
                )
            }
            .addIf(folder.smartFolder == null, R.drawable.msg_edit, forkString(R.string.todo_folder_edit)) {
                presentFragment(
                    ToDoFolderFragment.newInstance(TodoFolderCreatedSource.TAB_BAR_CONTEXT_MENU, folder)
                )
            }
            .addIf(folder.smartFolder == null && folder.isOwn, R.drawable.msg_share, forkString(R.string.common_share)) {
                presenter.onShareAction(folder)
            }
            .add(R.drawable.msg_folders, forkString(R.string.todo_main_menu_folders)) {
                presenter.onOpenFolderSettingsAction(TodoFoldersOpenedSource.TAB_CONTEXT_MENU)
            }
            .addIf(folder.smartFolder != SmartFolder.INBOX, R.drawable.msg_delete, forkString(R.string.todo_folder_delete), true) {
                presenter.onRemoveFolderAction(folder, TodoFolderDeletedSource.TAB_BAR_CONTEXT_MENU)
            }
            .setGravity(3)
            .translate(dpToPx(-8).toFloat(), dpToPx(-10).toFloat())
            .show()
    }

    /**
     * The presenter is told of success only when the activation check lets the block run.
     */
    override fun doAuthorization() {
        AuthGateHelper.safeRunWithActivationCheck(this) {
            presenter.onAuthSuccess()
        }
    }

    /**
     * Replaces any current bulletin with a 5 s undo bulletin. The previous one loses its undo
     * action but keeps its delayed action. actionCallback is set as the button's delayed action
     * and cancelCallback as its undo action.
     */
    private fun showTaskActionBulletin(text: String, actionCallback: () -> Unit, cancelCallback: () -> Unit) {
        hideBulletin(isResetDelayedAction = false)

        val layout = Bulletin.SimpleLayout(
            context,
            resourceProvider
        ).apply {
            setTimer()
            textView.text = text

            bulletinUndo = Bulletin.UndoButton(
                context,
                true,
                true,
                resourceProvider
            ).setUndoAction {
                cancelCallback()
            }.also {
                it.setDelayedAction {
                    actionCallback()
                }

                setButton(it)
            }
        }

        bulletin = Bulletin.make(this, layout, 5 * 1000).apply {
            hideAfterBottomSheet(false)
            show()
        }
    }

    /**
     * Does nothing before setupActionBar has created the Done item. Otherwise it cancels any
     * running fade and cross-fades Done against the options and search items over 180 ms.
     */
    private fun showDoneItem(show: Boolean) {
        if (doneItem == null) return

        doneItemAnimator?.cancel()
        doneItemAnimator = null

        doneItemAnimator = AnimatorSet().also {
            it.duration = 180
        }

        if (show) {
            // Done is made visible before it fades in, and in the hide branch options and search
            // are made visible so they can fade back in.
            doneItem?.visible()
        } else {
            doneItem?.apply {
                isSelected = false
                // Clears the pressed and selected state so Done does not keep its highlight the
                // next time it appears.
                background?.let {
                    it.setState(StateSet.NOTHING)
                    it.jumpToCurrentState()
                }
            }
            optionsItem?.visible()
            searchItem?.visible()
            actionBar.setBackButtonImage(R.drawable.ic_ab_back)
        }

        val animators = mutableListOf<Animator>()
        optionsItem?.run {
            animators.add(ObjectAnimator.ofFloat(this, View.ALPHA, if (show) 0.0f else 1.0f))
        }
        doneItem?.run {
            animators.add(ObjectAnimator.ofFloat(this, View.ALPHA, if (show) 1.0f else 0.0f))
        }
        searchItem?.run {
            animators.add(ObjectAnimator.ofFloat(this, View.ALPHA, if (show) 0.0f else 1.0f))
        }

        doneItemAnimator?.run {
            playTogether(animators)
            addListener(
                object : AnimatorListenerAdapter() {
                    // Cancelling an AnimatorSet also calls onAnimationEnd, so a set cancelled here
                    // applies its own end visibility first, before the new state is set.
                    override fun onAnimationEnd(animation: Animator) {
                        doneItemAnimator = null
                        // At the end of showing, options and search become invisible and the back
                        // icon becomes a close icon; at the end of hiding, Done is removed from
                        // layout.
                        if (show) {
                            optionsItem?.invisible()
                            searchItem?.invisible()
                            actionBar.setBackButtonImage(R.drawable.ic_close_white)
                        } else {
                            doneItem?.gone()
                        }
                    }
                }
            )
            start()
        }
    }

    /**
     * Creates the attach alert on first call and returns the same instance afterwards. Both
     * dismiss paths request adjust-resize again so the input bar returns to its position above the
     * keyboard.
     */
    private fun createChatAttachView(): ChatAttachAlert {
        if (chatAttachAlert == null) {
            chatAttachAlert = object : ChatAttachAlert(context, this, false, false, false, resourceProvider) {
                override fun dismissInternal() {
                    AndroidUtilities.requestAdjustResize(
                        this@ToDoRootFragment.parentActivity,
                        this@ToDoRootFragment.classGuid
                    )
                    super.dismissInternal()
                }

                override fun onDismissAnimationStart() {
                    AndroidUtilities.requestAdjustResize(
                        this@ToDoRootFragment.parentActivity,
                        this@ToDoRootFragment.classGuid
                    )
                }
            }.apply {
                // The cast selects the overload that takes the attach-view delegate type.
                setDelegate(null as ChatAttachAlert.ChatAttachViewDelegate?)
            }
        }

        return requireNotNull(chatAttachAlert)
    }

    /**
     * Also passed as the theme-change callback, so it reapplies every color from the current theme
     * and may run many times.
     */
    private fun setupColors() {
        binding.root.setBackgroundColor(toThemedColor(key_windowBackgroundWhite))
        binding.todoList.setBackgroundColor(toThemedColor(key_windowBackgroundWhite))

        with(actionBar) {
            setBackgroundColor(toThemedColor(key_windowBackgroundWhite))
            setItemsColor(toThemedColor(key_windowBackgroundWhiteBlackText), true)
            setItemsColor(toThemedColor(key_windowBackgroundWhiteBlackText), false)
            setItemsBackgroundColor(toThemedColor(key_actionBarWhiteSelector), false)
            setSearchCursorColor(toThemedColor(key_windowBackgroundWhiteBlackText))
            setTitleColor(toThemedColor(key_windowBackgroundWhiteBlackText))
            setSearchTextColor(toThemedColor(key_windowBackgroundWhiteBlackText), false)
            setSearchTextColor(toThemedColor(key_windowBackgroundWhiteGrayText2), true)
        }

        doneItem?.setIconColor(toThemedColor(key_windowBackgroundWhiteBlackText))

        commentView?.updateColors()
        commentView?.invalidate()

        emptyView?.title?.setTextColor(toThemedColor(key_windowBackgroundWhiteBlackText))
        emptyView?.subtitle?.setTextColor(toThemedColor(key_windowBackgroundWhiteGrayText))
    }

    /**
     * Styles the action bar and builds its menu: a search field, a Done item for reorder modes and
     * an options menu with folder settings, the completed-tasks toggle and sorting.
     */
    private fun setupActionBar() = actionBar.run {
        setCastShadows(false)
        setBackgroundColor(getThemedColor(key_windowBackgroundWhite))
        setItemsColor(getThemedColor(key_windowBackgroundWhiteGrayText2), true)
        setItemsColor(getThemedColor(key_windowBackgroundWhiteBlackText), false)
        setItemsBackgroundColor(getThemedColor(key_actionBarWhiteSelector), false)
        setTitleColor(getThemedColor(key_windowBackgroundWhiteBlackText))
        setBackButtonImage(R.drawable.ic_ab_back)
        setTitle(forkString(R.string.drawer_todo_item_title))
        setAllowOverlayTitle(true)

        with(createMenu()) {
            searchItem = addItem(IdFabric.Menu.SEARCH, R.drawable.fork_ic_ab_search)
                .setIsSearchField(true, false)
                .setActionBarMenuItemSearchListener(
                    object : ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                        // Collapsing search hides the result list and brings back the input bar;
                        // expanding does the reverse.
                        override fun onSearchCollapse() {
                            presenter.onSearchCollapse()

                            binding.todoList.visibility = View.GONE
                            commentView?.visibility = View.VISIBLE
                        }

                        override fun onSearchExpand() {
                            presenter.onSearchExpand()

                            binding.todoList.visibility = View.VISIBLE
                            commentView?.visibility = View.GONE
                        }

                        override fun onTextChanged(editText: EditText) {
                            // Each text change sends the full query to the presenter.
                            presenter.onSearch(editText.text.toString())
                        }
                    }
                ).apply {
                    setSearchFieldHint(telegramString(R.string.Search))
                }

            // A text-only item added directly to the menu view rather than through addItem.
            doneItem = ActionBarMenuItem(
                this@run.context,
                null,
                toThemedColor(key_windowBackgroundWhiteBlackText),
                toThemedColor(key_windowBackgroundWhiteBlackText),
                true
            ).apply {
                setText(telegramString(R.string.Done).uppercase())

                // The top margin equals the status bar height in dp when the action bar draws
                // under the status bar, and is 0 otherwise.
                this@run.addView(
                    this,
                    LayoutHelper.createFrame(
                        LayoutHelper.WRAP_CONTENT,
                        LayoutHelper.MATCH_PARENT,
                        Gravity.RIGHT or Gravity.TOP,
                        0,
                        pxToDp(if (this@run.occupyStatusBar) AndroidUtilities.statusBarHeight else 0),
                        16,
                        0
                    )
                )

                setOnClickListener {
                    // Tapping Done keeps the new order (discard false), unlike back or slide,
                    // which discard it.
                    presenter.changeReorderMode(enabled = false, discard = false)
                }

                // Starts transparent and gone; showDoneItem fades it in when a reorder starts.
                alpha = 0f
                gone()
            }

            optionsItem = addItem(IdFabric.Menu.OPTIONS, R.drawable.ic_ab_other).apply {
                contentDescription = telegramString(R.string.AccDescrMoreOptions)

                addSubItem(IdFabric.Menu.SETTINGS, R.drawable.msg_folders, forkString(R.string.todo_main_menu_folders))
                // The completed-tasks toggle is registered under the TOGGLE_HIDDEN_CHATS menu id,
                // which the click handler below matches.
                toggleCompletedTasksItem = addSubItem(IdFabric.Menu.TOGGLE_HIDDEN_CHATS, R.drawable.msg_archive_hide, forkString(R.string.todo_main_menu_hide_completed))

                // The sort options live in a swipe-back page of the options popup; its dismiss
                // callback toggles the submenu and a chosen option goes to the presenter.
                toDoSortPopupWrapper = ToDoSortPopupWrapper(
                    context = context,
                    resourcesProvider = resourceProvider,
                    layout = popupLayout.swipeBack,
                    dismissCallback = { toggleSubMenu() },
                    sortOptionsCallback = { sortOptions -> presenter.changeSortOption(sortOptions) }
                )

                lazilyAddSwipeBackItem(
                    R.drawable.fork_sort_by_icon,
                    null,
                    forkString(R.string.fork_string_todo_sort_by),
                    toDoSortPopupWrapper?.windowLayout
                )
            }

            setActionBarMenuOnItemClick(
                object : ActionBar.ActionBarMenuOnItemClick() {
                    override fun onItemClick(id: Int) {
                        when (id) {
                            IdFabric.Menu.SETTINGS -> {
                                presenter.onOpenFolderSettingsAction(TodoFoldersOpenedSource.TODO_OPTIONS)
                            }

                            IdFabric.Menu.TOGGLE_HIDDEN_CHATS -> {
                                presenter.toggleHideCompletedTasks()
                            }

                            -1 -> {
                                if (doneItem?.visibility == View.VISIBLE) {
                                    presenter.changeReorderMode(enabled = false, discard = true)
                                } else {
                                    finishFragment()
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Creates the search empty view around a new container placed as its first child; it is not
     * attached here, and the adapter shows it through setEmptyView.
     */
    private fun setupEmptyView() {
        val container = FrameLayout(context)
        val emptyView = StickerEmptyView(
            context,
            container,
            IdFabric.CustomType.FORK_STICKER_TYPE_SEARCH
        ).apply {
            title.setText(forkString(R.string.todo_main_search_empty_title))
            subtitle.setText(forkString(R.string.todo_main_search_empty_subtitle_result))
            setAnimateLayoutChange(true)
            showProgress(false, false)

            addView(container, 0)
        }

        this.emptyView = emptyView
    }

    /**
     * Sets up the list with a 50 dp bottom padding and no item animator, since renderItems
     * installs one later. It wires the adapter's empty view, diff callback, paging, placeholder
     * loader and click handlers.
     */
    private fun setupRecycleView() = with(binding.todoList) {
        setHasFixedSize(false)

        setPadding(paddingLeft, paddingTop, paddingRight, dpToPx(50))
        itemAnimator = null

        toDoTasksRecycleAdapter.run {
            setEmptyView(this@ToDoRootFragment.emptyView!!)
            globalStateProvider.setMatchParentHeight(false)
            setDiffCallback(ToDoFolderDiffCallback())
            setupLoadMore(toDoTasksRecycleAdapter)
            toDoItemPlaceholderProvider.setGlobalFlickerLoadingView(
                FlickerLoadingView(parentActivity).apply {
                    setViewType(FlickerLoadingView.TODO_TASKS_TYPE)
                    setIsSingleCell(true)
                    setIgnoreHeightCheck(false)
                    setColors(key_windowBackgroundWhite, key_listSelector, key_listSelector)
                }
            )

            // Only data rows open a task; other rows, such as placeholders, ignore taps.
            setOnItemClickListener { _, _, position ->
                (getItem(position) as? ToDoItem.Data)?.let(presenter::onOpenTaskAction)
            }

            setOnItemChildClickListener { _, view, position ->
                (getItem(position) as? ToDoItem.Data)?.let { task ->
                    when (view.id) {
                        // The checkbox and its larger touch area both toggle the task status.
                        R.id.checkbox, R.id.checkbox_clickable_area -> {
                            presenter.onChangeStatusTaskAction(task.task)
                        }
                    }
                }
            }

            adapter = this
        }

        layoutManager = LinearLayoutManager(parentActivity)
    }

    private fun setupLoadMore(adapter: ToDoTasksRecycleAdapter) = with(adapter.loadMoreModule) {
        // The next page is requested once scrolling comes within five rows of the end.
        preLoadNumber = 5
        setOnLoadMoreListener { presenter.loadTasks(true) }
    }

    /**
     * Runs after the first layout because it reads commentView, which setupInputBar fills in the
     * same posted block.
     */
    private fun setupListeners() {
        toDoTasksRecycleAdapter.globalStateProvider.setOnRetryButtonClickAction {
            presenter.refreshData()
        }

        Bulletin.addDelegate(
            this@ToDoRootFragment,
            object : Bulletin.Delegate {
                override fun getBottomOffset(tag: Int): Int {
                    // Bulletins sit above the input bar only while the bar is shown and the list
                    // is not. For a 120 px bar the offset is 120 px plus 2 dp; otherwise it is 0.
                    return if (commentView?.visibility == View.VISIBLE && binding.todoList.visibility != View.VISIBLE) {
                        commentView?.measuredHeight.orZero() + dpToPx(2)
                    } else {
                        0
                    }
                }
            }
        )
    }

    /**
     * Returns null because the tabs are managed by the navigation router, not a fragment
     * container.
     */
    override fun getFragmentContainer(): ViewGroup? = null

    /**
     * The fragment acts as the parent for its own tab pages.
     */
    override fun getParentFragment(): BaseFragment = this
}
