/*
 * Shows a paged, pull-to-refresh list of mini apps in a RecyclerView, driven by a presenter that
 * Moxy creates from Koin. The presenter pushes state through the view methods: renderItems
 * replaces the whole list by diffing, the onLoadMore and resetLoadMore methods move the adapter's
 * load-more module between states, and showRefreshing toggles the swipe spinner. Swipe, retry, row
 * clicks, action-button clicks and scrolling near the end all call back into the presenter.
 * onCreateView must finish before any view method runs, because every one of them reaches the
 * binding or the adapter's load-more module that onCreateView sets up.
 */
package com.dalsaLix.ui.mini_apps.all

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsDiffCallback
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsRecycleAdapter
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
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.FlickerLoadingView

class MiniAppsAllFragment(
    parentFragment: BaseFragment
) : BaseMiniAppsTabFragment(parentFragment), MiniAppsAllView {
    private val presenter by moxyPresenter { getKoin().get<MiniAppsAllPresenter>() }
    private val miniAppsRecycleAdapter by inject<MiniAppsRecycleAdapter>()

    private val binding by resettableLazy { ForkFragmentAllMiniAppsBinding.inflate(layoutInflater) }

    /**
     * Null until setupRecycleView runs, and onCreateView calls setupColors first, so the first
     * setupColors call only tints the spinner.
     */
    private var decorator: VerticalItemDecorator? = null

    override fun onCreateView(context: Context): View {
        setupColors()
        setupListeners()
        setupRecycleView()
        return binding.root
    }

    override fun onDestroyView() {
        // The adapter is a fragment field that outlives this view, so it is unset here to break
        // its link with the destroyed RecyclerView.
        binding.recycleMiniApps.adapter = null
        super.onDestroyView()
    }

    override fun getThemeDescriptions() = arrayListOf(
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_BACKGROUND,
            Theme.key_windowBackgroundWhite
        ),
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_AB_ITEMSCOLOR,
            Theme.key_windowBackgroundWhiteBlackText
        ),
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_AB_TITLECOLOR,
            Theme.key_windowBackgroundWhiteBlackText
        ),
        ThemeDescription(
            actionBar,
            ThemeDescription.FLAG_AB_SELECTORCOLOR,
            Theme.key_actionBarWhiteSelector
        ),
        ThemeDescription(
            binding.root,
            ThemeDescription.FLAG_BACKGROUND, {
                // A theme change rebinds every row so each one picks up the new colors, then
                // recolors the spinner and the separators.
                miniAppsRecycleAdapter.notifyDataSetChanged()
                setupColors()
            },
            Theme.key_windowBackgroundWhite
        )
    )

    override fun renderItems(items: List<BaseNode>) {
        binding.recycleMiniApps.apply {
            // Animation stays off while placeholder rows are shown and turns on only once the
            // adapter already holds real rows. For example, placeholders, then data, then more
            // data: the first two renders run with no animator, so the placeholder-to-data swap is
            // not animated, and only the third render animates.
            if (items.isNotEmpty() && items.first() is MiniAppItem.Placeholder) {
                itemAnimator = null
            } else if (itemAnimator == null && miniAppsRecycleAdapter.itemCount > 0 &&
                miniAppsRecycleAdapter.getItem(0) !is MiniAppItem.Placeholder
            ) {
                itemAnimator = DefaultItemAnimator()
            }
            // Passed as a mutable copy, since the adapter takes a mutable list.
            miniAppsRecycleAdapter.setDiffNewData(items.toMutableList())
            // The callback casts each tracked item to MiniAppItem.Data, so it throws if the
            // tracker passes any other node type.
            setupMiniAppsViewTracker(
                items,
                this,
                miniAppsRecycleAdapter
            ) { presenter.trackMiniAppView(it as MiniAppItem.Data) }
        }
    }

    override fun showRefreshing(show: Boolean) {
        binding.root.isRefreshing = show
    }

    override fun onLoadMoreItems(items: List<BaseNode>) {
        // Resets the loading footer so the next scroll to the end can trigger another page. items
        // replaces the whole list, so it must hold the earlier pages as well as the new one.
        miniAppsRecycleAdapter.loadMoreModule.loadMoreComplete()
        miniAppsRecycleAdapter.setDiffNewData(items.toMutableList())
    }

    override fun onLoadMoreComplete() {
        // Marks paging as finished so the load-more listener stops firing, and the true argument
        // hides the end-of-list footer.
        miniAppsRecycleAdapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun onLoadMoreError() {
        miniAppsRecycleAdapter.loadMoreModule.loadMoreFail()
    }

    override fun resetLoadMore() {
        // Returns the module to its idle state so paging can resume after an earlier end or
        // failure.
        miniAppsRecycleAdapter.loadMoreModule.loadMoreComplete()
    }

    private fun setupRecycleView() {
        binding.recycleMiniApps.apply {
            // The list starts with no animator, and renderItems turns one on once real data is
            // present.
            itemAnimator = null

            miniAppsRecycleAdapter.globalStateProvider.matchParentHeight = true

            miniAppsRecycleAdapter.setDiffCallback(MiniAppsDiffCallback())

            // A single shimmer view is shared by every placeholder row.
            miniAppsRecycleAdapter.miniAppPlaceholderProvider.globalFlickerLoadingView =
                FlickerLoadingView(parentActivity).apply {
                    setViewType(FlickerLoadingView.MINI_APP_TYPE)
                    setIsSingleCell(true)
                    setIgnoreHeightCheck(false)
                    setColors(
                        Theme.key_windowBackgroundWhite,
                        Theme.key_listSelector,
                        Theme.key_listSelector
                    )
                }

            setupLoadMore(miniAppsRecycleAdapter)

            adapter = miniAppsRecycleAdapter

            // Kept in a field so that setupColors can recolor the separators after a theme change.
            decorator = VerticalItemDecorator(
                resources.getDimensionPixelSize(R.dimen.mini_app_avatar_size) +
                    17.dpToPx()
            ).also { addItemDecoration(it) }

            layoutManager = LinearLayoutManager(parentActivity)
        }
    }

    private fun setupLoadMore(miniAppsRecycleAdapter: MiniAppsRecycleAdapter) {
        with(miniAppsRecycleAdapter.loadMoreModule) {
            // The listener fires when the list is within five items of its end, before the user
            // reaches the bottom.
            preLoadNumber = 5
            setOnLoadMoreListener {
                presenter.loadMiniApps(true)
            }
        }
    }

    private fun setupColors() {
        binding.root.setColorSchemeColors(getThemedColor(Theme.key_chats_actionBackground))
        decorator?.updateColor()
    }

    private fun setupListeners() {
        binding.root.setOnRefreshListener {
            presenter.refreshData()
        }

        // The retry button reloads the same way a swipe refresh does.
        miniAppsRecycleAdapter.globalStateProvider.setOnRetryButtonClickAction {
            presenter.refreshData()
        }

        miniAppsRecycleAdapter.setOnItemClickListener { _, _, position ->
            with(miniAppsRecycleAdapter.data[position]) {
                // A row click opens the bot and is ignored for placeholder and other non-data
                // nodes.
                if (this is MiniAppItem.Data) {
                    presenter.openBot(this)
                }
            }
        }

        miniAppsRecycleAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.button_action) {
                with(miniAppsRecycleAdapter.data[position]) {
                    // Only the button_action child opens the mini app itself. Clicks on other
                    // child views, or on rows that are not data, do nothing.
                    if (this is MiniAppItem.Data) {
                        presenter.openMiniApp(this)
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(parentFragment: BaseFragment) = MiniAppsAllFragment(parentFragment)
    }
}
