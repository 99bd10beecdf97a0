/*
 * Shows the recent mini apps in a pull-to-refresh list whose rows come only from the presenter,
 * through renderItems and showRefreshing. onCreateView wires the listeners and then the list, and
 * both reach through the binding, which is inflated on first use. Row taps, long presses and the
 * action button each check that the row is a MiniAppItem.Data before calling the presenter, so
 * rows of any other type do nothing. The injected adapter outlives the view, which is why
 * onDestroyView detaches it.
 */
package com.dalsaLix.ui.mini_apps.recent

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsDiffCallback
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsRecentRecycleAdapter
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsTabFragment
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.recyclerview.VerticalItemDecorator
import moxy.ktx.moxyPresenter
import org.koin.core.component.inject
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkFragmentAllMiniAppsBinding
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.ItemOptions

/**
 * The "Recent" tab of the mini-app catalog: the mini apps opened lately, each removable by a long
 * press. With none, its button leads to the catalog ([onEmptyClick]).
 */
class MiniAppsRecentFragment(
    parentFragment: BaseFragment,
    private val onEmptyClick: () -> Unit
) : BaseMiniAppsTabFragment(parentFragment), MiniAppsRecentView {

    /**
     * The Koin lookup runs only when Moxy needs a new presenter for this fragment; otherwise Moxy
     * hands back the one it already keeps.
     */
    private val presenter by moxyPresenter { getKoin().get<MiniAppsRecentPresenter>() }
    private val miniAppsRecycleAdapter by inject<MiniAppsRecentRecycleAdapter>()

    private val binding by resettableLazy { ForkFragmentAllMiniAppsBinding.inflate(layoutInflater) }

    override fun onCreateView(context: Context): View {
        binding.root.setColorSchemeColors(getThemedColor(Theme.key_chats_actionBackground))
        setupListeners()
        setupRecycleView()
        return binding.root
    }

    /**
     * Clearing the adapter unhooks the RecyclerView from the injected adapter, which lives on in
     * this fragment after its view is gone.
     */
    override fun onDestroyView() {
        binding.recycleMiniApps.adapter = null
        super.onDestroyView()
    }

    override fun renderItems(items: List<BaseNode>) {
        binding.recycleMiniApps.apply {
            // Placeholder rows appear without animation, real rows with it.
            itemAnimator = if (items.firstOrNull() is MiniAppItem.Placeholder) null else DefaultItemAnimator()
            // The diff callback set in setupRecycleView compares the new list with the current
            // one, and toMutableList gives the adapter a new mutable list.
            miniAppsRecycleAdapter.setDiffNewData(items.toMutableList())
        }
    }

    override fun showRefreshing(show: Boolean) {
        binding.root.isRefreshing = show
    }

    override fun exploreMiniApps() {
        onEmptyClick()
    }

    private fun setupRecycleView() {
        binding.recycleMiniApps.apply {
            // Starts with no animator; renderItems sets one on every update.
            itemAnimator = null
            miniAppsRecycleAdapter.globalStateProvider.matchParentHeight = true
            miniAppsRecycleAdapter.setDiffCallback(MiniAppsDiffCallback())
            // A single FlickerLoadingView, single-cell and of the mini-app type, is built here and
            // handed to the placeholder provider.
            miniAppsRecycleAdapter.miniAppPlaceholderProvider.globalFlickerLoadingView =
                FlickerLoadingView(parentActivity).apply {
                    setViewType(FlickerLoadingView.MINI_APP_TYPE)
                    setIsSingleCell(true)
                    setIgnoreHeightCheck(false)
                    setColors(Theme.key_windowBackgroundWhite, Theme.key_listSelector, Theme.key_listSelector)
                }
            adapter = miniAppsRecycleAdapter
            addItemDecoration(
                VerticalItemDecorator(resources.getDimensionPixelSize(R.dimen.mini_app_avatar_size) + 17.dpToPx())
            )
            layoutManager = LinearLayoutManager(parentActivity)
        }
    }

    private fun setupListeners() {
        binding.root.setOnRefreshListener { presenter.reloadData() }

        // The first row shows which state is on screen. For GlobalState.Empty the button goes to
        // the presenter's empty action. For any other state, or for a list whose first row is not
        // a GlobalStateItem (state is then null), it reloads.
        miniAppsRecycleAdapter.globalStateProvider.setOnRetryButtonClickAction {
            val state = (miniAppsRecycleAdapter.data.firstOrNull() as? GlobalStateItem)?.state
            if (state is GlobalState.Empty) presenter.onEmptyButtonClick() else presenter.reloadData()
        }

        miniAppsRecycleAdapter.setOnItemClickListener { _, _, position ->
            (miniAppsRecycleAdapter.data[position] as? MiniAppItem.Data)?.let { presenter.openBot(it) }
        }

        // Returning false for a row that is not MiniAppItem.Data leaves the long press unconsumed.
        // For a data row, the delete menu is shown and the press is consumed.
        miniAppsRecycleAdapter.setOnItemLongClickListener { _, view, position ->
            val item = miniAppsRecycleAdapter.data[position] as? MiniAppItem.Data ?: return@setOnItemLongClickListener false
            ItemOptions.makeOptions(this, view)
                .add(R.drawable.msg_delete, forkString(R.string.common_delete), true) { presenter.deleteMiniApp(item) }
                .show()
            true
        }

        // Only the row's action button opens the mini app itself; a tap elsewhere on the row goes
        // to openBot instead.
        miniAppsRecycleAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.button_action) {
                (miniAppsRecycleAdapter.data[position] as? MiniAppItem.Data)?.let { presenter.openMiniApp(it) }
            }
        }
    }

    companion object {
        fun newInstance(parentFragment: BaseFragment, onEmptyClick: () -> Unit) =
            MiniAppsRecentFragment(parentFragment, onEmptyClick)
    }
}
