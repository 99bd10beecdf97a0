/*
 * Adapter for the full mini-apps list that shows placeholders, pinned bots, ordinary bots and a
 * global state view through one provider per view type. getItemType picks the view type from the
 * node's class and, for bot entries, from the pinned flag, so the same data class can be drawn by
 * two providers. The action button inside a row reports through the child-click listener.
 */
package com.dalsaLix.ui.mini_apps.all.adapter

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.module.LoadMoreModule
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.isDebugBuild
import com.dalsaLix.fork.extensions.isExternalDebugBuild
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.ui.adapter.provider.GlobalStateProvider
import com.dalsaLix.ui.adapter.provider.MiniAppPinnedProvider
import com.dalsaLix.ui.adapter.provider.MiniAppPlaceholderProvider
import com.dalsaLix.ui.adapter.provider.MiniAppProvider
import com.dalsaLix.utils.extentions.common.asItem
import org.telegram.messenger.R

class MiniAppsRecycleAdapter(
    miniAppPinnedItemProvider: MiniAppPinnedProvider,
    miniAppItemProvider: MiniAppProvider,
    val globalStateProvider: GlobalStateProvider,
    val miniAppPlaceholderProvider: MiniAppPlaceholderProvider
) : BaseNodeAdapter(), LoadMoreModule {

    init {
        addChildClickViewIds(R.id.button_action)

        addItemProvider(miniAppPlaceholderProvider.asItem())
        // The pinned and ordinary providers both draw MiniAppItem.Data, and only the type chosen
        // in getItemType decides which one is used.
        addItemProvider(miniAppPinnedItemProvider.asItem())
        addItemProvider(miniAppItemProvider.asItem())
        addItemProvider(globalStateProvider.asItem())
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val item = data[position]
        return when {
            item is MiniAppItem.Data -> {
                when {
                    // For example, a bot with isPinned true gets MINI_APP_PINNED and goes to the
                    // pinned provider, while any other bot gets MINI_APP.
                    item.isPinned -> IdFabric.ViewTypes.MINI_APP_PINNED
                    else -> IdFabric.ViewTypes.MINI_APP
                }
            }
            item is MiniAppItem.Placeholder -> IdFabric.ViewTypes.MINI_APP_PLACEHOLDER
            item is GlobalStateItem -> IdFabric.ViewTypes.GLOBAL_STATE
            // An unknown node throws in debug and external debug builds so a missing mapping is
            // noticed, but release builds draw it as a plain mini-app.
            isDebugBuild() || isExternalDebugBuild() -> throw IllegalStateException("Stub value is used, need to add correct value")
            else -> IdFabric.ViewTypes.MINI_APP
        }
    }
}
