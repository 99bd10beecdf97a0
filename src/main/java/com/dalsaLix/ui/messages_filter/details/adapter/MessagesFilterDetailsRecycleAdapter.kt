/*
 * Builds the multi-type list adapter for a messages filter details screen. The constructor
 * registers a child click id and the item providers, styling the header provider before adding it.
 * getItemType maps each node class in the data to a ViewTypes constant. The adapter library
 * chooses the provider for each row by that returned type. Supporting a new node class therefore
 * needs both a provider registered in init and a branch in getItemType.
 */
package com.dalsaLix.ui.messages_filter.details.adapter

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.extensions.isDebugBuild
import com.dalsaLix.fork.extensions.isExternalDebugBuild
import com.dalsaLix.model.HeaderItem
import com.dalsaLix.model.common.RedTextActionItem
import com.dalsaLix.model.common.SectionDescriptionItem
import com.dalsaLix.model.common.SectionSpaceItem
import com.dalsaLix.model.messages_filter.ExcludedChatItem
import com.dalsaLix.model.messages_filter.FeatureEnabledToggleItem
import com.dalsaLix.model.messages_filter.HeaderWithCounterItem
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterNameItem
import com.dalsaLix.model.messages_filter.MessagesFilterWordItem
import com.dalsaLix.ui.adapter.provider.ExcludedChatProvider
import com.dalsaLix.ui.adapter.provider.FeatureEnabledToggleProvider
import com.dalsaLix.ui.adapter.provider.HeaderProvider
import com.dalsaLix.ui.adapter.provider.HeaderWithCounterProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterActionProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterNameProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterWordProvider
import com.dalsaLix.ui.adapter.provider.RedTextActionProvider
import com.dalsaLix.ui.adapter.provider.SectionDescriptionProvider
import com.dalsaLix.ui.adapter.provider.SectionSpaceProvider
import com.dalsaLix.utils.extentions.common.asItem
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

/**
 * Only filterNameProvider is kept as a property, so code holding the adapter can reach it later;
 * the other providers are used only during construction.
 */
class MessagesFilterDetailsRecycleAdapter(
    enabledStatusProvider: FeatureEnabledToggleProvider,
    excludedChatProvider: ExcludedChatProvider,
    filterActionProvider: MessagesFilterActionProvider,
    headerProvider: HeaderProvider,
    headerWithCounterProvider: HeaderWithCounterProvider,
    redTextActionProvider: RedTextActionProvider,
    sectionDescriptionProvider: SectionDescriptionProvider,
    sectionSpaceProvider: SectionSpaceProvider,
    wordProvider: MessagesFilterWordProvider,
    val filterNameProvider: MessagesFilterNameProvider,
) : BaseNodeAdapter() {

    init {
        // Clicks on a view with this id inside any row are delivered to the adapter's child click
        // listener rather than to the row click listener.
        addChildClickViewIds(R.id.image_more)
        addItemProvider(enabledStatusProvider.asItem())
        addItemProvider(excludedChatProvider.asItem())
        addItemProvider(filterActionProvider.asItem())
        // Styling is set before the provider is registered, so every HeaderItem row gets the white
        // window background, the blue header title colour and the extra padding given here.
        headerProvider.apply {
            setBackgroundColorKey(Theme.key_windowBackgroundWhite)
            setTitleTextColorKey(Theme.key_windowBackgroundWhiteBlueHeader)
            setExtraPaddingHorizontal(6)
            setExtraPaddingTop(8)
        }
        addItemProvider(headerProvider.asItem())
        addItemProvider(headerWithCounterProvider.asItem())
        addItemProvider(redTextActionProvider.asItem())
        addItemProvider(sectionDescriptionProvider.asItem())
        addItemProvider(sectionSpaceProvider.asItem())
        addItemProvider(wordProvider.asItem())
        // Registration order does not decide which provider draws a row; the type from getItemType
        // does, so each branch there needs a matching provider added above.
        addItemProvider(filterNameProvider.asItem())

    }

    /**
     * Picks a row's type from the runtime class of the node at the given position. For example, a
     * MessagesFilterWordItem at position 3 yields ViewTypes.MESSAGES_FILTER_WORD.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        return when (data[position]) {
            is ExcludedChatItem -> ViewTypes.EXCLUDED_CHAT
            is FeatureEnabledToggleItem -> ViewTypes.MESSAGES_FILTER_ENABLED_STATUS
            is HeaderItem -> ViewTypes.HEADER_CELL
            is HeaderWithCounterItem -> ViewTypes.HEADER_CELL_WITH_COUNTER
            is MessagesFilterActionItem -> ViewTypes.MESSAGES_FILTER_ACTION
            is MessagesFilterNameItem -> ViewTypes.MESSAGES_FILTER_NAME
            is MessagesFilterWordItem -> ViewTypes.MESSAGES_FILTER_WORD
            is RedTextActionItem -> ViewTypes.RED_TEXT_ACTION
            is SectionDescriptionItem -> ViewTypes.SECTION_DESCRIPTION
            is SectionSpaceItem -> ViewTypes.SECTION_SPACE
            else -> {
                // Unknown node types fail loudly in debug builds and fall back to a spacer otherwise
                if (isDebugBuild() || isExternalDebugBuild()) {
                    throw IllegalStateException("Stub value is used, need to add correct value")
                }

                // In other builds an unrecognised node is drawn as a section spacer instead of
                // crashing the list.
                ViewTypes.SECTION_SPACE
            }
        }
    }

}
