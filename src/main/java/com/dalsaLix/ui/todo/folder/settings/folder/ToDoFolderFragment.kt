package com.dalsaLix.ui.todo.folder.settings.folder

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.base.CircleIconTextOptionsItem
import com.dalsaLix.fork.recycler.item.base.CreateNewCellItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.HintHeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.base.TextInputCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.mapper.todo.displayName
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.ads.findViewsOfType
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedNegativeButton
import com.dalsaLix.utils.extentions.common.scale
import com.dalsaLix.utils.extentions.common.showKeyboard
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.ToDoHelper
import java.util.Locale
import moxy.ktx.MoxyKtxDelegate
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.EditTextBoldCursor
import org.telegram.ui.Components.HintView
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.Premium.DoubledLimitsBottomSheet
import org.telegram.ui.Components.Premium.LimitReachedBottomSheet
import org.telegram.ui.Components.QRCodeBottomSheet
import org.telegram.ui.FilterChatlistActivity
import org.telegram.ui.LaunchActivity

/**
 * folder is the folder being edited, or null when a new one is being created; the presenter may
 * later hold a different folder object, which the helpers below prefer.
 */
class ToDoFolderFragment(
    source: AnalyticsEvent.TodoFolderCreated.Companion.TodoFolderCreatedSource,
    private val folder: ToDoFolder?,
) : MvpFragment(), ToDoFolderView, AdapterDelegate {

    companion object {

        fun newInstance(
            source: AnalyticsEvent.TodoFolderCreated.Companion.TodoFolderCreatedSource,
            folder: ToDoFolder? = null,
        ) = ToDoFolderFragment(source, folder)
    }

    /**
     * Set only by updateSaveItem; besides driving the save button, checkUnsavedChanges treats it
     * as the "there are unsaved changes" flag.
     */
    private var isSaveItemVisible = false

    private var saveHintView: HintView? = null
    private var saveItem: ActionBarMenuItem? = null

    private val resourceManager: ResourceManager by inject()

    /**
     * Moxy keeps the presenter under a fixed tag built from the presenter class name, and the
     * factory hands source and folder to Koin as construction parameters.
     */
    private val presenterDelegate = MoxyKtxDelegate(
        mvpDelegate,
        ToDoFolderPresenter::class.java.name + ".presenter"
    ) {
        get<ToDoFolderPresenter> { parametersOf(source, folder) }
    }
    private val presenter by presenterDelegate

    private val rootView by resettableLazy { initRootView() }
    private val listView by resettableLazy { initListView() }
    /**
     * Run through showKeyboardTask, the one Runnable posted in onResume and cancelled in
     * onFragmentDestroy; a new instance would make the cancel miss.
     */
    private val showKeyboardTask = Runnable { showKeyboardRunnable() }
    private val showKeyboardRunnable by resettableLazy {
        {
            listView.findViewsOfType(EditTextBoldCursor::class.java).forEach {
                it.isSingleLine = true
                it.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
                it.showKeyboard()
            }
        }
    }

    /**
     * Starts as the folder's name, or empty when creating; after that it only changes through the
     * input callback, which stores trimmed text.
     */
    private var newName: String = folder?.name ?: ""

    /**
     * Compares against the presenter's folder first, since it may differ from the constructor
     * folder; if reading the presenter throws, the error is logged and the constructor folder is
     * used instead. Example: folder "Work" and newName "Work" gives false.
     */
    private fun hasChanges(): Boolean {
        val folderName = folder?.name
        return runCatching { (presenter.folder?.name != newName) }
            .onFailure(::timberErr)
            .getOrDefault((folderName != newName))
    }

    /**
     * Uses the same fallback as hasChanges: if the presenter's folder cannot be read, creation
     * mode is inferred from whether a folder was passed in.
     */
    private fun isCreatingNewFolder(): Boolean {
        return runCatching { (presenter.folder == null) }
            .onFailure(::timberErr)
            .getOrDefault((folder == null))
    }

    /**
     * Builds the rows from current state (newName and the presenter's folder), so calling
     * updateItems after that state changes shows the new content.
     */
    override fun fillItems(items: MutableList<SimpleItem>) = with(items) {
        // The name input is capped at 12 characters, the same limit updateSaveItem checks; each
        // edit stores the trimmed text and refreshes the save item with animation.
        addAll(
            HintHeaderCellItem(
                R.raw.filter_new,
                animationSize = 100,
                animationTopMargin = 28,
                animationBottomMargin = 28,
            ),
            TextInputCellItem(
                text = newName,
                hint = forkString(R.string.todo_folder_name_input_hint),
                maxTextLength = 12,
                onTextChangedCallback = { _, text ->
                    newName = text.toString().trim()
                    updateSaveItem(true)
                },
            )
        )

        // Prefers the presenter's folder and falls back to the constructor folder if reading it
        // throws.
        val currentFolder = runCatching { (presenter.folder) }
            .onFailure(::timberErr)
            .getOrDefault(folder)
        // && binds tighter than ||, so the link section shows for a new folder, or for an existing
        // folder that has no smartFolder and whose isOwn is true. A folder with isOwn false, or
        // one with a smartFolder, gets no link rows.
        if (currentFolder?.smartFolder == null && currentFolder?.isOwn == true || currentFolder == null) {
            addAll(
                DividerCellItem(),
                HeaderCellItem(
                    forkString(R.string.todo_folder_invite_link_title)
                )
            )
            // The create action passes the current name from the input, which may not have been
            // saved yet.
            add(
                CreateNewCellItem(
                    text = forkString(R.string.todo_folder_invite_link_create),
                    onClickAction = {
                        presenter.createInviteLink(newName)
                    }
                )
            )
            // Existing links are listed only for an existing folder; a null inviteLinks list adds
            // no rows. Tapping a link row opens the chat list screen for that link, using the
            // presenter's folder id or an empty string.
            if (currentFolder != null) {
                currentFolder.inviteLinks?.forEach { link ->
                    add(
                        CircleIconTextOptionsItem(
                            R.drawable.msg_link_1,
                            title = link.url,
                            onOptionsClickAction = { _, view ->
                                val options = ItemOptions.makeOptions(this@ToDoFolderFragment, view)
                                options.add(R.drawable.msg_copy, telegramString(R.string.CopyLink)) {
                                    // Copy, QR and delete only forward to the presenter, which
                                    // answers through the view methods further down, such as
                                    // copyInviteLink and qrcodeInviteLink.
                                    presenter.copyInviteLink(link)
                                }
                                options.add(R.drawable.msg_qrcode, telegramString(R.string.GetQRCode)) {
                                    presenter.qrcodeInviteLink(link)
                                }
                                options.add(
                                    R.drawable.msg_delete,
                                    telegramString(R.string.DeleteLink),
                                    true
                                ) {
                                    presenter.deleteInviteLink(link)
                                }
                                if (LocaleController.isRTL) {
                                    options.setGravity(Gravity.LEFT)
                                }
                                options.show()
                            },
                            onClickAction = {
                                presentFragment(
                                    FilterChatlistActivity(
                                        null,
                                        null,
                                        link,
                                        presenter.folder?.folderId ?: ""
                                    )
                                )
                            }
                        )
                    )
                }
            }
        }

        // The footer hint is added for every folder state, after the optional link section.
        add(
            TextInfoPrivacyCellItem(
                forkString(R.string.todo_folder_name_hint)
            )
        )

        // The delete row exists only for an existing folder; the confirmation helper receives
        // presenter.deleteFolder and finishScreen as its two callbacks.
        if (currentFolder != null) {
            add(
                TextCellItem(
                    forkString(R.string.todo_folder_delete),
                    Theme.key_text_RedRegular,
                    iconColorKey = Theme.key_text_RedRegular,
                    onClickAction = {
                        ToDoHelper.showConfirmationRemoveFolder(
                            this@ToDoFolderFragment,
                            context,
                            currentFolder,
                            {
                                presenter.deleteFolder()
                            },
                            {
                                finishScreen()
                            }
                        )
                    }
                )
            )
        }
    }

    /**
     * setupActionBar runs here, before the list is attached; until then saveItem is null and
     * updateSaveItem cannot change the button.
     */
    override fun onCreateView(context: Context): View {
        return rootView.also {
            setupActionBar()
            it.addView(listView)
        }
    }

    /**
     * Hides any save hint and cancels the pending keyboard task so it cannot run against a
     * destroyed screen.
     */
    override fun onFragmentDestroy() {
        saveHintView?.hide(true)
        saveHintView = null

        AndroidUtilities.cancelRunOnUIThread(showKeyboardTask)
        super.onFragmentDestroy()
    }

    /**
     * Refreshes the rows on every resume, then after 200 ms makes each input single-line with a
     * Done action and opens the keyboard.
     */
    override fun onResume() {
        super.onResume()
        listView.updateItems()
        runOnUI(200L, showKeyboardTask)
    }

    override fun updateList() {
        listView.updateItems()
    }

    override fun updateTitle(title: String) {
        actionBar?.setTitle(title)
    }

    override fun onCreateLinkSuccess(link: ToDoInviteLink) {
        presentFragment(
            FilterChatlistActivity(
                null,
                null,
                link,
                presenter.folder?.folderId ?: ""
            )
        )
    }

    /**
     * Returns early while a hint is already showing, so repeated calls do not stack hints in the
     * overlay.
     */
    override fun showSaveHint(message: String) {
        if (saveHintView?.visibility == View.VISIBLE) {
            return
        }

        listView.shakeItem(4, false, true)

        // The hint is placed in the parent layout's overlay container and anchored to the save
        // item; it is stored so that onFragmentDestroy and applyChanges can hide it.
        val hint = object : HintView(context, 6, true) {}
        hint.also {
            it.textView.maxWidth = AndroidUtilities.displaySize.x
            it.setExtraTranslationY(AndroidUtilities.dp(-16f).toFloat())
            it.setText(message)
            parentLayout.overlayContainerView.addView(
                it, ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { params ->
                    params.rightMargin = AndroidUtilities.dp(3f)
                })

            this.saveHintView = it
            it.showForView(saveItem, true)
        }
    }

    /**
     * Returns false (back blocked) while there are unsaved changes; the confirmation dialog
     * appears only when invoked is true.
     */
    override fun onBackPressed(invoked: Boolean): Boolean {
        return !checkUnsavedChanges(isInvoked = invoked)
    }

    /**
     * Swipe-back is disabled while changes are unsaved, and no dialog is shown for a swipe.
     */
    override fun canBeginSlide(): Boolean {
        return !checkUnsavedChanges(isInvoked = false)
    }

    /**
     * Shown when the folder count limit is reached, using the fork's custom limit type for to-do
     * folders.
     */
    override fun showFoldersLimitsExceeded() {
        showDialog(
            LimitReachedBottomSheet(
                this@ToDoFolderFragment,
                parentActivity,
                IdFabric.CustomType.TODO_FOLDERS_LIMIT,
                currentAccount,
                null
            )
        )
    }

    /**
     * Shown on the last fragment the launch activity reports, and only if there is one.
     */
    override fun showToDoLimitsExceeded() {
        LaunchActivity.getSafeLastFragment()?.let {
            DoubledLimitsBottomSheet.createForkTypeInstance(
                it,
                IdFabric.CustomType.TODO_LIMITS
            ).show()
        }
    }

    override fun copyInviteLink(inviteLink: ToDoInviteLink) {
        val link = inviteLink.url
        // The copy bulletin appears only when adding the URL to the clipboard succeeds.
        if (AndroidUtilities.addToClipboard(link)) {
            BulletinFactory.of(this).createCopyLinkBulletin().show()
        }
    }

    override fun qrcodeInviteLink(inviteLink: ToDoInviteLink) {
        // The QR sheet uses a custom type id and a custom centre image, both supplied by
        // overriding the sheet's methods.
        object : QRCodeBottomSheet(
            context,
            LocaleController.getString(R.string.InviteByQRCode),
            inviteLink.url,
            forkString(R.string.todo_folder_qr_code_link_help),
            false
        ) {
            override fun getType(): Int = IdFabric.CustomType.QR_BOTTOM_SHEET_SHARE_TODO_FOLDER

            override fun getCustomQrCenterImageRes(): Int = R.mipmap.fork_launcher_blue_light_launcher_round
        }.show()
    }

    override fun updateSaveItem(animated: Boolean) {
        // The button shows only for a non-blank name of at most 12 characters; when editing, it
        // also needs the name to differ from the folder's. Example: editing "Work" with the input
        // unchanged hides it, while creating with "Home" shows it.
        isSaveItemVisible = newName.trim().isNotEmpty() && newName.length <= 12

        if (isSaveItemVisible && !isCreatingNewFolder()) {
            isSaveItemVisible = hasChanges()
        }

        // The view is touched only when its enabled state actually changes, so repeated calls with
        // the same outcome do not restart the animation.
        saveItem?.takeIf {
            it.isEnabled != isSaveItemVisible
        }?.also {
            it.isEnabled = isSaveItemVisible

            it.animate()
                .alpha(if (isSaveItemVisible) 1f else 0f)
                .scale(if (isSaveItemVisible) 1f else 0f)
                .setDuration(if (animated) 150L else 0L)
                .start()
        }
    }

    /**
     * Returns true when unsaved changes exist. With isInvoked it also shows a dialog whose
     * callbacks either apply the changes or close the screen without saving, and the negative
     * button is styled red.
     */
    private fun checkUnsavedChanges(isInvoked: Boolean): Boolean {
        if (isSaveItemVisible) {
            if (isInvoked) {
                DialogUtils.createDialog(
                    context,
                    DialogModel(
                        forkString(R.string.common_unsaved_changes_alert_title),
                        forkString(R.string.folder_unsaved_changes_alert_message),
                        forkString(R.string.common_discard),
                        forkString(R.string.common_apply),
                    ),
                    { applyChanges() },
                    { finishFragment() },
                ).also {
                    showDialog(it)
                    it.makeRedNegativeButton()
                }
            }

            return true
        }

        return false
    }

    /**
     * The hint is removed before saving so it does not stay in the overlay; any later navigation
     * depends on how the presenter responds.
     */
    private fun applyChanges() {
        saveHintView?.hide(true)
        saveHintView = null

        presenter.save(newName)
    }

    /**
     * The title comes from the folder's display name, or the create title when there is no folder.
     */
    private fun setupActionBar() {
        actionBar?.run {
            setBackButtonImage(R.drawable.ic_ab_back)
            setAllowOverlayTitle(true)
            setTitle(
                folder?.let { it.displayName(resourceManager) }
                    ?: forkString(R.string.todo_folder_create_title)
            )

            saveItem = createMenu().addItem(
                IdFabric.Menu.SAVE,
                forkString(R.string.common_save).uppercase(Locale.ROOT)
            )

            // Sets the button's starting state with no animation, because saveItem has only just
            // been created.
            updateSaveItem(animated = false)

            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    // Here -1 is the back arrow's id; it closes the screen directly only when
                    // checkUnsavedChanges reports nothing unsaved, otherwise the dialog takes
                    // over.
                    if (id == -1) {
                        if (!checkUnsavedChanges(isInvoked = true)) {
                            finishFragment()
                        }
                    } else if (id == IdFabric.Menu.SAVE) {
                        applyChanges()
                    }
                }
            })
        }
    }

    /**
     * Creates the root container, which uses the theme's gray window background colour.
     */
    private fun initRootView(): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundColor(Theme.key_windowBackgroundGray.toThemedColor())
        }
    }

    /**
     * Passes this fragment as the adapter delegate, so the list takes its rows from fillItems.
     */
    private fun initListView(): SimpleRecyclerListView {
        return SimpleRecyclerListView(context, this)
    }
}
