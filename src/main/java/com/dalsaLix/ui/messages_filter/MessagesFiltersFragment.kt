/*
 * Moxy fragment that lists message filters in a RecyclerView and hands every user action to
 * MessagesFiltersPresenter. The presenter answers through the MessagesFiltersView methods here to
 * render items, show menus, dialogs and bulletins, or open other screens. onCreateView configures
 * the action bar, colors, recycler and adapter listeners, then returns the lazily inflated binding
 * root. Tapping a filter's more icon first stores that row's view in selectedItemView and only
 * then asks the presenter for options, so showMenuItems can anchor its popup there. onPause drops
 * both the popup and that view, and destruction saves the filtration helper's sync state.
 */
package com.dalsaLix.ui.messages_filter

import android.content.Context
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.model.messages_filter.MessagesFilterItem
import com.dalsaLix.model.messages_filter.SuggestedMessagesFilterItem
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.messages_filter.adapter.MessagesFiltersRecycleAdapter
import com.dalsaLix.ui.messages_filter.adapter.diff.MessagesFiltersDiffCallback
import com.dalsaLix.ui.messages_filter.details.MessagesFilterDetailsFragment
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.MessagesFiltrationHelper

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkFragmentMessagesFiltersBinding
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.ItemOptions

class MessagesFiltersFragment : MvpFragment(), MessagesFiltersView {

    companion object {
        @JvmStatic
        fun newInstance() = MessagesFiltersFragment()
    }

    /**
     * The lambda resolves the presenter from Koin, while moxyPresenter decides when it runs and
     * holds the instance.
     */
    private val presenter by moxyPresenter {
        inject<MessagesFiltersPresenter>().value
    }

    private val messagesFiltersAdapter: MessagesFiltersRecycleAdapter by inject()
    private val resourceManager: ResourceManager by inject()

    /**
     * The popup currently shown, kept so onPause can dismiss it.
     */
    private var itemOptions: ItemOptions? = null
    /**
     * Anchor for the options popup, set by the child click listener just before
     * presenter.onFilterOptionsClick.
     */
    private var selectedItemView: View? = null

    /**
     * Inflated on first access, which happens in setupColors during onCreateView.
     */
    private val binding by resettableLazy {
        ForkFragmentMessagesFiltersBinding.inflate(layoutInflater)
    }

    override fun onCreateView(context: Context): View {
        setupActionBar()
        setupColors()
        setupRecycleView()
        setupListeners()
        return binding.root
    }

    override fun onPause() {
        // The presenter is told first, then any open popup is dismissed and the anchor cleared, so
        // no menu stays tied to a paused screen's row.
        presenter.onPause()

        itemOptions?.run {
            this.dismiss()
            itemOptions = null
        }
        selectedItemView = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onFragmentDestroy() {
        MessagesFiltrationHelper.saveSyncState()
        super.onFragmentDestroy()
    }

    override fun showMenuItems(items: List<ItemOptionsModel>, filterId: String) {
        // With no recorded anchor, for example after onPause cleared it or when the row had no
        // view holder, the menu is skipped without error.
        val itemView = selectedItemView ?: return

        val options = ItemOptions.makeOptions(this, itemView)
        // Each option sends its own id together with the filterId captured from this call.
        items.forEach { options.add(it.iconResId, it.text, it.isRed) { presenter.onMenuItemClick(it.id, filterId) } }

        itemOptions = options.show()
    }

    override fun showDeleteFilterConfirmationDialog(filterId: String, dialogModel: DialogModel) {
        val context: Context = getContext()
        // Confirming the dialog deletes the filter whose id was captured here.
        val dialog =
            DialogUtils.createDialog(context, dialogModel, { presenter.deleteFilter(filterId) })
        showDialog(dialog)
        dialog.makeRedPositiveButton()
    }

    override fun showFilterDeletedBulletin(text: String) {
        // The undo action only notifies the presenter, which decides how to restore the filter.
        BulletinFactory.of(this)
            .createUndoBulletin(AndroidUtilities.replaceTags(text), { presenter.onUndoFilterDeletedClick() }, null)
            .show()
    }

    override fun openFilterDetailsScreen(filter: MessagesFilterExtended?) {
        // A null filter is passed through unchanged to the details screen.
        presentFragment(MessagesFilterDetailsFragment.newInstance(filter))
    }

    @Suppress("UNCHECKED_CAST")
    override fun renderItems(items: List<BaseNode>) {
        // At runtime both types are java.util.List, so a list built with listOf passes this cast.
        // The diff callback set in setupRecycleView compares it with the current data.
        messagesFiltersAdapter.setDiffNewData(items as MutableList<BaseNode>)
    }

    override fun showPremiumRequiredDialog() =
        ForkPremiumHelper.showPremiumRequiredDialog(this, ForkPremiumFeatureData.MESSAGES_FILTER)

    /**
     * Swipe-back is allowed for any touch event.
     */
    override fun isSwipeBackEnabled(event: MotionEvent) = true

    override fun getThemeDescriptions() = arrayListOf(
        ThemeDescription(
            binding.recycleFilters,
            ThemeDescription.FLAG_BACKGROUND,
            Theme.key_windowBackgroundWhite
        ),
        ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, Theme.key_actionBarDefault),
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_AB_ITEMSCOLOR,
            Theme.key_actionBarDefaultIcon
        ),
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_AB_TITLECOLOR,
            Theme.key_actionBarDefaultTitle
        ),
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_AB_SELECTORCOLOR,
            Theme.key_actionBarDefaultSelector
        ),
        ThemeDescription(
            binding.root,
            ThemeDescription.FLAG_BACKGROUND,
            { messagesFiltersAdapter.notifyDataSetChanged() },
            Theme.key_windowBackgroundGray
        ),
    )

    private fun setupActionBar() {
        actionBar.apply {
            setBackButtonImage(R.drawable.ic_ab_back)
            setTitle(resourceManager.getString(R.string.fork_premium_hiding_messages_by_filters_title))
            setAllowOverlayTitle(true)

            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    // Only id -1 is handled, and it closes the screen; other ids are ignored.
                    if (id == -1) finishFragment()
                }
            })
        }
    }

    private fun setupColors() {
        binding.root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray))
    }

    private fun setupListeners() {
        // Whole-row taps act only on existing filters and the add action; other node types, such
        // as suggested filters, do nothing here.
        messagesFiltersAdapter.setOnItemClickListener { _, _, position ->
            when (val item: BaseNode = messagesFiltersAdapter.getItem(position)) {
                is MessagesFilterItem -> presenter.onFilterClick(item.id)
                is MessagesFilterActionItem -> presenter.onAddFilterClick()
            }
        }

        messagesFiltersAdapter.setOnItemChildClickListener { _, view, position ->
            when (val item: BaseNode = messagesFiltersAdapter.getItem(position)) {
                is MessagesFilterItem -> {
                    when (view.id) {
                        R.id.image_more -> {
                            // The lookup returns null if the row is not laid out, and
                            // showMenuItems then shows nothing.
                            selectedItemView = messagesFiltersAdapter
                                .recyclerView.findViewHolderForLayoutPosition(position)?.itemView

                            presenter.onFilterOptionsClick(item)
                        }
                    }
                }
                is SuggestedMessagesFilterItem -> {
                    when (view.id) {
                        // A suggestion's add button takes the same presenter path as tapping an
                        // existing filter, using the suggestion's id.
                        R.id.button_add -> presenter.onFilterClick(item.id)
                    }
                }
            }
        }
    }

    private fun setupRecycleView() {
        binding.recycleFilters.apply {
            // The diff callback is set before any setDiffNewData call so that updates are computed
            // as diffs against the old list.
            messagesFiltersAdapter.setDiffCallback(MessagesFiltersDiffCallback())
            adapter = messagesFiltersAdapter
            layoutManager = LinearLayoutManager(parentActivity)
            // With no animator, diffed changes appear without item animations.
            itemAnimator = null
        }
    }
}
