/*
 * Shows the details screen for one messages filter as a single RecyclerView list, or for a new
 * filter when the argument is null, and passes every user action to a Moxy presenter built with
 * that same argument. The presenter answers through the view callbacks. `renderItems` diffs fresh
 * nodes into the adapter, `renderSaveButton` toggles the action-bar Save item, and the show/open
 * methods raise dialogs, popups or child screens whose results call back into the presenter. Word
 * popups need a handshake: the child-click listener stores the tapped row in `selectedItemView`
 * before asking the presenter, and `showMenuItems` later anchors the popup to that row.
 */
package com.dalsaLix.ui.messages_filter.details

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.common.RedTextActionItem
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.ExcludedChatItem
import com.dalsaLix.model.messages_filter.FeatureEnabledToggleItem
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.model.messages_filter.MessagesFilterWordItem
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.messages_filter.details.adapter.MessagesFilterDetailsRecycleAdapter
import com.dalsaLix.ui.messages_filter.details.adapter.diff.MessagesFilterDetailsDiffCallback
import com.dalsaLix.ui.messages_filter.filter_word.FilterWordFragment
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.common.setEnabledWithAlpha
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import moxy.ktx.moxyPresenter
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkFragmentMessagesFilterDetailsBinding
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.UsersSelectActivity

class MessagesFilterDetailsFragment(
    messagesFilterExtended: MessagesFilterExtended?
) : MvpFragment(), MessagesFilterDetailsView {

    /**
     * Created lazily by `moxyPresenter`. `parametersOf` hands the constructor argument to the Koin
     * factory, so the presenter works on the same filter, which is null for a new one.
     */
    private val presenter: MessagesFilterDetailsPresenter by moxyPresenter {
        inject<MessagesFilterDetailsPresenter> { parametersOf(messagesFilterExtended) }.value
    }

    private val detailsRecycleAdapter: MessagesFilterDetailsRecycleAdapter by inject()
    private val resourceManager: ResourceManager by inject()

    /**
     * Inflated on first access from the fragment's `layoutInflater`, and `onCreateView` returns
     * its root.
     */
    private val binding: ForkFragmentMessagesFilterDetailsBinding by resettableLazy {
        ForkFragmentMessagesFilterDetailsBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in `setupActionBar`. Until then `renderSaveButton` has nothing to update.
     */
    private var saveItem: ActionBarMenuItem? = null
    /**
     * Holds the popup currently shown by `showMenuItems`, so that `onPause` can dismiss it.
     */
    private var itemOptions: ItemOptions? = null
    /**
     * Row view that anchors the word options popup. It is set by the child-click listener and
     * cleared in `onPause`.
     */
    private var selectedItemView: View? = null

    /**
     * A null value marks a new filter. The title then falls back to a string resource, and the
     * name field gets the keyboard on open.
     */
    private val filterName = messagesFilterExtended?.messagesFilter?.name

    override fun onCreateView(context: Context): View {
        setupActionBar()
        setupColors()
        setupRecycleView()
        setupListeners()
        return binding.root
    }

    override fun onPause() {
        // Closing the popup and dropping the anchor keeps a popup from outliving the paused screen
        // and stops a stale row from being reused later.
        itemOptions?.dismiss()
        itemOptions = null
        selectedItemView = null
        super.onPause()
    }

    override fun showMenuItems(items: List<ItemOptionsModel>, word: String) {
        // With no anchor, for example after `onPause` cleared it, nothing is shown. Each option
        // later reports its own id together with the word it was opened for.
        val parentView = selectedItemView ?: return
        with(ItemOptions.makeOptions(this, parentView)) {
            items.forEach { model ->
                add(model.iconResId, model.text, model.isRed) {
                    presenter.onMenuItemClick(model.id, word)
                }
            }
            itemOptions = show()
        }
    }

    override fun showDeleteFilterConfirmationDialog(dialogModel: DialogModel) {
        // Confirming runs `deleteFilter`. The positive button is turned red after the dialog is
        // shown.
        DialogUtils.createDialog(context, dialogModel, { presenter.deleteFilter() })
            .also(::showDialog)
            .makeRedPositiveButton()
    }

    override fun openFilterWordScreen(word: String?) {
        // Both the word being edited (null when adding) and the word returned by the child screen
        // are handed to the presenter.
        presentFragment(FilterWordFragment.newInstance(word) { newWord -> presenter.onWordAdded(word, newWord) })
    }

    override fun openExcludedChatsSelectionScreen(dialogFilter: MessagesController.DialogFilter) {
        // The selection screen opens with the filter's current `alwaysShow` list and flags. Its
        // delegate drops null ids before passing the result on.
        presentFragment(
            UsersSelectActivity(true, dialogFilter.alwaysShow, dialogFilter.flags).apply {
                isMessagesFilterExclusionMode = true
                noChatTypes = false
                setDelegate { ids, flags -> presenter.onExcludedChatsUpdated(ids.filterNotNull(), flags) }
            }
        )
    }

    override fun showDeleteWordConfirmationDialog(word: String, dialogModel: DialogModel) {
        // Confirming deletes exactly the word this dialog was raised for.
        DialogUtils.createDialog(context, dialogModel, { presenter.deleteWord(word) })
            .also(::showDialog)
            .makeRedPositiveButton()
    }

    override fun showDeleteExclusionConfirmationDialog(
        dialogModel: DialogModel,
        item: ExcludedChatItem
    ) {
        // Confirming removes the given excluded chat item.
        DialogUtils.createDialog(context, dialogModel, { presenter.deleteExclusion(item) })
            .also(::showDialog)
            .makeRedPositiveButton()
    }

    override fun renderItems(items: List<BaseNode>) {
        // The list is copied into a mutable one for `setDiffNewData`, which uses the diff callback
        // set in `setupRecycleView` to work out row changes.
        detailsRecycleAdapter.setDiffNewData(items.toMutableList())
    }

    override fun renderSaveButton(isVisible: Boolean, isEnabled: Boolean) {
        // This is a no-op while `saveItem` is still null.
        saveItem?.run {
            visible(isVisible)
            setEnabledWithAlpha(isEnabled)
        }
    }

    override fun onTransitionAnimationEnd(isOpen: Boolean, backward: Boolean) {
        super.onTransitionAnimationEnd(isOpen, backward)
        // The keyboard opens only when a new filter's screen finishes opening forward. If the name
        // row is not laid out yet, `findViewById` returns null and nothing happens.
        if (isOpen && !backward && filterName == null) {
            binding.recycleFilterDetails.findViewById<EditText>(R.id.edit_name)
                ?.let(AndroidUtilities::showKeyboard)
        }
    }

    /**
     * The last entry redraws every adapter row when the theme changes, so the row colours follow
     * the new theme.
     */
    override fun getThemeDescriptions() = arrayListOf(
        ThemeDescription(
            binding.recycleFilterDetails,
            ThemeDescription.FLAG_BACKGROUND,
            Theme.key_windowBackgroundWhite
        ),
        ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, Theme.key_actionBarDefault),
        ThemeDescription(actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, Theme.key_actionBarDefaultIcon),
        ThemeDescription(actionBar, ThemeDescription.FLAG_AB_TITLECOLOR, Theme.key_actionBarDefaultTitle),
        ThemeDescription(actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, Theme.key_actionBarDefaultSelector),
        ThemeDescription(
            binding.root,
            ThemeDescription.FLAG_BACKGROUND,
            { detailsRecycleAdapter.notifyDataSetChanged() },
            Theme.key_windowBackgroundGray
        )
    )

    override fun isSwipeBackEnabled(event: MotionEvent?) = true

    private fun setupActionBar() {
        actionBar.run {
            setBackButtonImage(R.drawable.ic_ab_back)
            // An existing filter shows its own name as the title, and a new one shows the "new
            // filter" string.
            setTitle(filterName ?: resourceManager.getString(R.string.messages_filter_new))
            setAllowOverlayTitle(true)

            // The Save item starts hidden and appears only when the presenter calls
            // `renderSaveButton`.
            saveItem = createMenu().addItem(IdFabric.Menu.SAVE, R.string.Save.telegramString().uppercase())
                .apply { gone() }

            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    when (id) {
                        // back button
                        -1 -> finishFragment()
                        // Saving is fully left to the presenter, which reports back through the
                        // view callbacks.
                        IdFabric.Menu.SAVE -> presenter.saveChanges()
                    }
                }
            })
        }
    }

    private fun setupColors() {
        binding.root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray))
    }

    private fun setupListeners() {
        detailsRecycleAdapter.run {
            // A row click is dispatched by node type. Rows of any other type are ignored.
            setOnItemClickListener { _, _, position ->
                when (val item = getItem(position) as BaseNode) {
                    is ExcludedChatItem -> presenter.onDeleteExclusionClick(item)
                    is FeatureEnabledToggleItem -> presenter.onEnabledStatusToggle()
                    is MessagesFilterWordItem -> presenter.onWordClick(item.word)
                    is MessagesFilterActionItem -> presenter.onActionItemClick(item)
                    is RedTextActionItem -> presenter.onDeleteFilterClick()
                }
            }
            // Only the "more" icon on a word row reacts here. The row view is captured first
            // because `showMenuItems` reads it when the presenter responds.
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position) as BaseNode
                if (item is MessagesFilterWordItem && view.id == R.id.image_more) {
                    selectedItemView =
                        recyclerView.findViewHolderForLayoutPosition(position)?.itemView
                    presenter.onWordOptionsClick(item.word)
                }
            }
            // A long press on an excluded chat does the same as a tap and returns true to consume
            // the event. Every other row returns false.
            setOnItemLongClickListener { _, _, position ->
                when (val item = getItem(position) as BaseNode) {
                    is ExcludedChatItem -> {
                        presenter.onDeleteExclusionClick(item)
                        true
                    }
                    else -> false
                }
            }
            // Edits made in the name row go straight to the presenter, which decides whether Save
            // becomes enabled.
            filterNameProvider.onNameChangedAction = Callbacks.Callback1 { presenter.onFilterNameChanged(it) }
        }
    }

    private fun setupRecycleView() {
        with(binding.recycleFilterDetails) {
            adapter = detailsRecycleAdapter
            // `renderItems` depends on this callback to turn whole new lists into minimal updates.
            detailsRecycleAdapter.setDiffCallback(MessagesFilterDetailsDiffCallback())
            layoutManager = LinearLayoutManager(parentActivity)
            // With no item animator, diffed changes appear at once instead of being animated.
            itemAnimator = null
        }
    }

    companion object {
        /**
         * This is the same as calling the constructor. Pass null to create a new filter.
         */
        fun newInstance(extended: MessagesFilterExtended?) =
            MessagesFilterDetailsFragment(extended)
    }
}
