/*
 * Tells RecyclerView's DiffUtil which rows of the messages filter list stand for the same item and
 * whether a row must be rebound. Each method runs its type checks from top to bottom, and the
 * first pair that both match decides; pairs of different or unlisted types return false. Rows of
 * the plain header, spacer and action types always match their own kind, while filter rows are
 * matched by id.
 */
package com.dalsaLix.ui.messages_filter.adapter.diff

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.HeaderItem
import com.dalsaLix.model.common.AnimatedHeaderItem
import com.dalsaLix.model.common.SectionSpaceItem
import com.dalsaLix.model.messages_filter.HeaderWithCounterItem
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterItem
import com.dalsaLix.model.messages_filter.SuggestedMessagesFilterItem

class MessagesFiltersDiffCallback : DiffUtil.ItemCallback<BaseNode>() {
    override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        if (oldItem is AnimatedHeaderItem && newItem is AnimatedHeaderItem) return true
        if (oldItem is HeaderItem && newItem is HeaderItem) return true
        if (oldItem is SectionSpaceItem && newItem is SectionSpaceItem) return true
        if (oldItem is HeaderWithCounterItem && newItem is HeaderWithCounterItem) return true
        if (oldItem is MessagesFilterActionItem && newItem is MessagesFilterActionItem) return true
        // Matching on id lets DiffUtil move or update a filter row in place rather than remove it
        // and insert a new one.
        if (oldItem is SuggestedMessagesFilterItem && newItem is SuggestedMessagesFilterItem) return oldItem.id == newItem.id
        if (oldItem is MessagesFilterItem && newItem is MessagesFilterItem) return oldItem.id == newItem.id

        return false
    }

    override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        if (oldItem is AnimatedHeaderItem && newItem is AnimatedHeaderItem) return true
        if (oldItem is HeaderItem && newItem is HeaderItem) return true
        if (oldItem is SectionSpaceItem && newItem is SectionSpaceItem) return true
        // This header is rebound whenever equals reports a difference, unlike the other headers,
        // which never refresh.
        if (oldItem is HeaderWithCounterItem && newItem is HeaderWithCounterItem) return oldItem == newItem
        if (oldItem is MessagesFilterActionItem && newItem is MessagesFilterActionItem) return true
        if (oldItem is SuggestedMessagesFilterItem && newItem is SuggestedMessagesFilterItem) return oldItem == newItem
        if (oldItem is MessagesFilterItem && newItem is MessagesFilterItem) return oldItem == newItem

        return false
    }

}
