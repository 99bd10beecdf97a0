/*
 * Adapter for the recent mini-apps list that shows each node as a placeholder, a recent bot entry
 * or a global state view. The constructor registers one provider per view type, and getItemType
 * maps each node to one of those types. Clicks on the action button inside a row reach the
 * adapter's child-click listener.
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
import com.dalsaLix.ui.adapter.provider.MiniAppPlaceholderProvider
import com.dalsaLix.ui.adapter.provider.MiniAppRecentProvider
import com.dalsaLix.utils.extentions.common.asItem
import org.telegram.messenger.R

class MiniAppsRecentRecycleAdapter(
    miniAppRecentItemProvider: MiniAppRecentProvider,
    val globalStateProvider: GlobalStateProvider,
    val miniAppPlaceholderProvider: MiniAppPlaceholderProvider
) : BaseNodeAdapter(), LoadMoreModule {

    init {
        // Only views with this id report child clicks, so an action button gets its own click
        // callback apart from a row click.
        addChildClickViewIds(R.id.button_action)

        addItemProvider(miniAppPlaceholderProvider.asItem())
        addItemProvider(miniAppRecentItemProvider.asItem())
        addItemProvider(globalStateProvider.asItem())
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val item = data[position]
        return when {
            // Pinned bots get no separate type in this list, so every bot entry uses the recent
            // provider.
            item is MiniAppItem.Data -> IdFabric.ViewTypes.MINI_APP
            item is MiniAppItem.Placeholder -> IdFabric.ViewTypes.MINI_APP_PLACEHOLDER
            item is GlobalStateItem -> IdFabric.ViewTypes.GLOBAL_STATE
            // An unknown node type fails fast in debug builds and falls back to the plain mini-app
            // type in release builds.
            isDebugBuild() || isExternalDebugBuild() -> throw IllegalStateException("Stub value is used, need to add correct value")
            else -> IdFabric.ViewTypes.MINI_APP
        }
    }
}
