/*
 * Shows a settings screen for to-do folders. It has a hint header, an optional block of
 * recommended smart folders with add buttons, the user's folders with reorder, options, share and
 * edit actions, and a create-new row. The fragment is a Moxy view. Its presenter holds both folder
 * lists, and the list view pulls rows from fillItems, which adds nothing until onCreateView has
 * run. Drags and button clicks are only forwarded to the presenter. Once the presenter sets the
 * exit-confirmation flag, swipe and slide back are blocked, and the back actions call
 * saveFolderOrders instead of closing the screen.
 */
package com.dalsaLix.ui.todo.folder.settings

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.common.IdFabric.CustomType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.ReorderedToDoFolderItem
import com.dalsaLix.fork.recycler.item.base.CreateNewCellItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.HintHeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextButtonCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.ReorderDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderCreated.Companion.TodoFolderCreatedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFoldersOpened.Companion.TodoFoldersOpenedSource
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.todo.folder.settings.folder.ToDoFolderFragment
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.ToDoHelper
import moxy.ktx.moxyPresenter
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.Premium.LimitReachedBottomSheet
import org.telegram.ui.FilterChatlistActivity
import org.telegram.ui.FilterCreateActivity

/**
 * The constructor arguments are not stored here; they are handed to the presenter when it is
 * created.
 */
class ToDoFoldersSettingsFragment(
    openSource: TodoFoldersOpenedSource,
    recommendedFolders: List<SmartFolder>,
    folders: List<ToDoFolder>
) : MvpFragment(),
    ToDoFoldersSettingsView,
    AdapterDelegate,
    ReorderDelegate {

    companion object {

    }

    /**
     * Guards fillItems so rows are only built after the root view and list exist.
     */
    private var isCreateViewCalled = false
    /**
     * Changed only through updateExitConfirmationRequired; while true, every back path is
     * intercepted.
     */
    private var isExitConfirmationRequired = false

    private val resourceManager by inject<ResourceManager>()

    /**
     * Koin passes the arguments positionally, so their order must match the parameters the
     * presenter definition expects.
     */
    private val presenter by moxyPresenter {
        inject<ToDoFoldersSettingsPresenter> {
            parametersOf(openSource, recommendedFolders, folders)
        }.value
    }

    /**
     * Both views are built on first access, and listView uses this fragment as its adapter
     * delegate.
     */
    private val rootView by resettableLazy { initRootView() }
    private val listView by resettableLazy { initListView() }

    override fun onCreateView(context: Context): View {
        // Reading rootView first forces its creation before the action bar is configured and the
        // list is attached.
        val rootView = rootView
        setupActionBar()
        rootView.addView(listView)
        // Set only after the list is in the hierarchy, so any earlier fillItems call returns an
        // empty list.
        isCreateViewCalled = true
        return rootView
    }

    override fun onViewReady() {
        // Passing this as ReorderDelegate routes finished drags to onReorder.
        listView.enableReorder(this)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds all rows on each resume so they match the presenter's current lists after
        // returning from a presented screen.
        listView.updateItems()
    }

    override fun updateList() {
        listView.updateItems()
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        if (!isCreateViewCalled) return

        items.add(
            HintHeaderCellItem(
                animationResId = R.raw.filters,
                animationSize = 90,
                animationTopMargin = 14,
                text = R.string.todo_folders_settings_hint.forkString()
            )
        )

        // Both lists are read again on each rebuild rather than cached in the fragment.
        val recommendedFolders = presenter.recommendedFolders
        val folders = presenter.folders

        // The header, the recommendation rows and the closing divider appear only when there is at
        // least one recommendation.
        if (recommendedFolders.isNotEmpty()) {
            items.add(HeaderCellItem(R.string.todo_folders_settings_recommendations.forkString()))

            for (info in recommendedFolders) {
                // Only the Add button acts and calls enableFolder; tapping the row does nothing.
                // An empty description becomes null, so no blank subtitle is shown.
                items.add(
                    TextButtonCellItem(
                        false,
                        title = info.getTitle(resourceManager),
                        subtitle = info.getDescription(resourceManager)?.takeIf { it.isNotEmpty() },
                        buttonText = R.string.common_add.forkString(),
                        onButtonClickAction = { presenter.enableFolder((info)) },
                        onClickAction = {}
                    )
                )
            }

            items.add(DividerCellItem())
        }

        items.add(HeaderCellItem(R.string.todo_folders_settings_folders.forkString()))

        folders.forEach { folder ->
            items.add(
                ReorderedToDoFolderItem(
                    folder = folder,
                    resourceManager = resourceManager,
                    onOptionsClickAction = { _, view ->
                        handleOptionsClickAction(view, folder)
                    },
                    onClickAction = {
                        if (folder.smartFolder == null) {
                            // Only folders without a smartFolder open the editor on tap; smart
                            // folders ignore the tap.
                            presentFragment(ToDoFolderFragment.newInstance(TodoFolderCreatedSource.FOLDERS, folder))
                        }
                    },
                    onShareClickAction = {
                        if (folder.inviteLinks.size > 1) {
                            // With two or more invite links, a bottom sheet lists them instead of
                            // opening a single link.
                            val filterInvitesBottomSheet = FilterCreateActivity.FilterInvitesBottomSheet(
                                this@ToDoFoldersSettingsFragment,
                                null,
                                null,
                                folder
                            )
                            // If a dialog is already visible, the sheet is shown on its own rather
                            // than through showDialog.
                            if (visibleDialog != null) {
                                filterInvitesBottomSheet.show()
                            } else {
                                showDialog(filterInvitesBottomSheet)
                            }
                        } else {
                            // Otherwise it opens the chat list screen for the first invite link,
                            // keyed by the folder's mapped id.
                            presentFragment(
                                FilterChatlistActivity(
                                    null,
                                    null,
                                    folder.inviteLinks.first(),
                                    folder.mapToId()
                                )
                            )
                        }
                    }
                )
            )
        }

        // Always the last row; the click is only forwarded to the presenter.
        items.add(
            CreateNewCellItem(
                text = R.string.todo_folder_create.forkString(),
                onClickAction = { presenter.onCreateNewFolderClick() }
            )
        )
    }

    override fun openCreateFolder() {
        presentFragment(ToDoFolderFragment.newInstance(TodoFolderCreatedSource.FOLDERS))
    }

    /**
     * Uses the to-do folders limit type, so the sheet describes that limit.
     */
    override fun showLimitForFolders() {
        showDialog(
            LimitReachedBottomSheet(
                this, parentActivity,
                CustomType.TODO_FOLDERS_LIMIT,
                currentAccount,
                null
            )
        )
    }

    override fun onReorder(fromItem: SimpleItem, toItem: SimpleItem) {
        // A drag that starts or ends on a non-folder row, such as a header or the create row, is
        // ignored.
        val folderFrom: ToDoFolder = (fromItem as? ReorderedToDoFolderItem)?.folder ?: return
        val folderTo: ToDoFolder = (toItem as? ReorderedToDoFolderItem)?.folder ?: return
        presenter.reorder(folderFrom, folderTo)
    }

    /**
     * Returning true lets the normal back handling close the screen. While confirmation is
     * required it returns false, and it saves the order only when invoked is true. For example,
     * with the flag set, a query call with invoked = false just keeps the screen open.
     */
    override fun onBackPressed(invoked: Boolean): Boolean {
        return if (isExitConfirmationRequired) {
            if (invoked) {
                presenter.saveFolderOrders()
            }
            return false
        } else true

    }

    /**
     * Disables the slide-back gesture while confirmation is required.
     */
    override fun canBeginSlide(): Boolean {
        return !isExitConfirmationRequired
    }

    override fun isSwipeBackEnabled(event: MotionEvent?): Boolean {
        return !isExitConfirmationRequired
    }

    /**
     * Called by the presenter to switch back interception on or off.
     */
    override fun updateExitConfirmationRequired(isRequired: Boolean) {
        isExitConfirmationRequired = isRequired
    }

    private fun handleOptionsClickAction(itemView: View, folder: ToDoFolder) {
        // Edit is added only for non-smart folders, matching the row tap rule. Delete is always
        // present and first asks for confirmation, calling deleteFolder only when confirmed.
        ItemOptions.makeOptions(this, itemView)
            .addIf(
                folder.smartFolder == null,
                R.drawable.msg_edit,
                R.string.todo_folder_edit.forkString()
            ) {
                presentFragment(ToDoFolderFragment.newInstance(TodoFolderCreatedSource.FOLDERS, folder))
            }
            .add(
                R.drawable.msg_delete,
                R.string.todo_folder_delete.forkString(),
                true
            ) {
                ToDoHelper.showConfirmationRemoveFolder(
                    this,
                    context,
                    folder,
                    { presenter.deleteFolder(folder) },
                    null
                )
            }
            .show()
    }

    private fun setupActionBar() {
        actionBar.apply {
            setBackButtonImage(R.drawable.ic_ab_back)
            setAllowOverlayTitle(true)
            setTitle(R.string.todo_folders_settings_title.forkString())
            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    // -1 is the id the action bar reports for the back button image set above;
                    // with the flag set it saves instead of finishing.
                    if (id == -1) {
                        if (isExitConfirmationRequired) {
                            presenter.saveFolderOrders()
                        } else {
                            finishFragment()
                        }
                    }
                }
            })
        }
    }

    private fun initRootView(): FrameLayout {
        return FrameLayout(context).apply {
            // A plain container whose themed gray background shows behind the list.
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray))
        }
    }

    private fun initListView(): SimpleRecyclerListView {
        // Passing this as AdapterDelegate is what makes the list call fillItems to build its rows.
        return SimpleRecyclerListView(context, this)
    }
}
