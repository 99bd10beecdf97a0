/*
 * Registers the item providers in init and, in getItemType, picks the view type for each position
 * from the class of the node there. The two must be kept in step whenever a row kind is added.
 */
package com.dalsaLix.ui.messages_filter.adapter

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.model.HeaderItem
import com.dalsaLix.model.common.AnimatedHeaderItem
import com.dalsaLix.model.common.SectionSpaceItem
import com.dalsaLix.model.messages_filter.HeaderWithCounterItem
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterItem
import com.dalsaLix.model.messages_filter.SuggestedMessagesFilterItem
import com.dalsaLix.ui.adapter.provider.HeaderProvider
import com.dalsaLix.ui.adapter.provider.HeaderWithCounterProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterActionProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterProvider
import com.dalsaLix.ui.adapter.provider.SectionSpaceProvider
import com.dalsaLix.ui.adapter.provider.SimpleAnimatedHeaderProvider
import com.dalsaLix.ui.adapter.provider.SuggestedMessagesFilterProvider
import com.dalsaLix.utils.extentions.common.asItem
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

/**
 * Adapter of the messages filters screen: the animated header, the user's filters, the add
 * action and the suggested filters. Taps on a filter's options and on a suggestion's add button
 * go to the child click listener.
 */
class MessagesFiltersRecycleAdapter(
    animatedHeaderProvider: SimpleAnimatedHeaderProvider,
    filterActionProvider: MessagesFilterActionProvider,
    filterProvider: MessagesFilterProvider,
    headerProvider: HeaderProvider,
    headerWithCounterProvider: HeaderWithCounterProvider,
    suggestedFilterProvider: SuggestedMessagesFilterProvider,
    sectionSpaceProvider: SectionSpaceProvider,
) : BaseNodeAdapter() {

    /**
     * Registers image_more and button_add as child click ids, so clicks on those views inside rows
     * are reported to the child click listener.
     */
    init {
        addChildClickViewIds(R.id.image_more, R.id.button_add)
        addItemProvider(animatedHeaderProvider.asItem())
        addItemProvider(filterActionProvider.asItem())
        addItemProvider(filterProvider.asItem())
        // The header provider is configured before addItemProvider, so the theme keys and extra
        // paddings are already set on the instance being registered.
        headerProvider.apply {
            setBackgroundColorKey(Theme.key_windowBackgroundWhite)
            setTitleTextColorKey(Theme.key_windowBackgroundWhiteBlueHeader)
            setExtraPaddingHorizontal(6)
            setExtraPaddingTop(8)
        }
        addItemProvider(headerProvider.asItem())
        addItemProvider(headerWithCounterProvider.asItem())
        addItemProvider(suggestedFilterProvider.asItem())
        addItemProvider(sectionSpaceProvider.asItem())
    }

    /**
     * when checks the node's class in order and the first match wins, so a node matching two
     * branches gets the earlier type. Any node that matches none, SectionSpaceItem included, falls
     * to else and gets SECTION_SPACE. A new item class left out here would therefore be drawn as a
     * section space.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        return when (data[position]) {
            is AnimatedHeaderItem -> ViewTypes.ANIMATED_HEADER
            is MessagesFilterActionItem -> ViewTypes.MESSAGES_FILTER_ACTION
            is MessagesFilterItem -> ViewTypes.MESSAGES_FILTER
            is HeaderItem -> ViewTypes.HEADER_CELL
            is HeaderWithCounterItem -> ViewTypes.HEADER_CELL_WITH_COUNTER
            is SuggestedMessagesFilterItem -> ViewTypes.SUGGESTED_MESSAGES_FILTER
            else -> ViewTypes.SECTION_SPACE
        }
    }
}
