/*
 * Base screen for mini-app lists that carries out the navigation commands sent by the presenter.
 * It opens a bot's chat by id, launches a mini app, or shows the terms dialog through the
 * navigator fragment. It also attaches a one-time tracker that reports every visible bot entry to
 * a callback for view analytics.
 */
package com.dalsaLix.ui.mini_apps.base

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.utils.extentions.common.trackVisibleItems
import com.dalsaLix.utils.helper.MiniAppsHelper
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity
import timber.log.Timber

abstract class BaseMiniAppsFragment(
    private val navigatorFragment: BaseFragment? = null
) : MvpFragment(), BaseMiniAppsView {

    /**
     * Set after the tracker is attached so repeated list updates do not add more listeners to the
     * same RecyclerView.
     */
    private var isRecyclerViewTrackingSet = false

    override fun openBot(botId: Long) {
        if (StorageGateway.isLogsEnabled)
            Timber.d("[MiniApps] openBot() | botId: $botId")

        presentFragment(ChatActivity.of(botId))
    }

    override fun openMiniApp(user: TLRPC.User, launchLink: String) {
        MiniAppsHelper.openMiniApp(user, launchLink, this)
    }

    override fun showTosConfirmationDialog(user: TLRPC.User, launchLink: String, isRecent: Boolean) {
        // The dialog is shown from the navigator fragment passed to the constructor, which may be
        // null, while openMiniApp uses this fragment.
        MiniAppsHelper.showTosConfirmationDialog(user, launchLink, navigatorFragment, isRecent)
    }

    protected fun setupMiniAppsViewTracker(
        items: List<BaseNode>,
        recyclerView: RecyclerView,
        adapter: BaseNodeAdapter,
        callback: Callback1<MiniAppItem.Data>
    ) {
        // An empty list or one that starts with a placeholder or state item sets nothing and
        // leaves the flag clear, so a later call with real bot data can still attach the tracker.
        if (isRecyclerViewTrackingSet ||
            items.isEmpty() ||
            items.first() !is MiniAppItem.Data
        ) return

        isRecyclerViewTrackingSet = true

        // Positions are read back through the adapter, and any position that is not a bot entry is
        // skipped.
        recyclerView.trackVisibleItems { position ->
            val item = adapter.getItemOrNull(position) as? MiniAppItem.Data

            if (item != null) {
                callback.invoke(item)
            }
        }
    }
}
