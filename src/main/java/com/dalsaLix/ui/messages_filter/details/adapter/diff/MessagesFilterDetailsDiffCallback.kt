/*
 * Tells RecyclerView's DiffUtil how to compare old and new node lists for the messages filter
 * details screen. areItemsTheSame decides whether an old node and a new node are the same row.
 * DiffUtil calls areContentsTheSame only for pairs that passed that check, to decide whether the
 * row must be rebound. An old and new node that share no branch never match in either method, so a
 * change of node class shows as a removal plus an insertion.
 */
package com.dalsaLix.ui.messages_filter.details.adapter.diff

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.entity.node.BaseNode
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

class MessagesFilterDetailsDiffCallback : DiffUtil.ItemCallback<BaseNode>() {

    /**
     * Identity is decided per class: excluded chats by id, headers by title and descriptions by
     * text. Toggle, counter header, name, red action and spacer nodes match any other node of
     * their own class. For example, two ExcludedChatItem values with id 5 but different other
     * fields count as the same row and go on to the content check.
     */
    override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return when {
            oldItem is ExcludedChatItem && newItem is ExcludedChatItem ->
                oldItem.id == newItem.id
            oldItem is FeatureEnabledToggleItem && newItem is FeatureEnabledToggleItem ->
                true
            oldItem is HeaderItem && newItem is HeaderItem ->
                oldItem.title == newItem.title
            oldItem is HeaderWithCounterItem && newItem is HeaderWithCounterItem ->
                true
            // Action nodes match only when fully equal, so any change to one shows as one row
            // removed and another inserted rather than an update in place.
            oldItem is MessagesFilterActionItem && newItem is MessagesFilterActionItem ->
                oldItem == newItem
            oldItem is MessagesFilterNameItem && newItem is MessagesFilterNameItem ->
                true
            oldItem is MessagesFilterWordItem && newItem is MessagesFilterWordItem ->
                oldItem == newItem
            oldItem is RedTextActionItem && newItem is RedTextActionItem ->
                true
            oldItem is SectionDescriptionItem && newItem is SectionDescriptionItem ->
                oldItem.text == newItem.text
            oldItem is SectionSpaceItem && newItem is SectionSpaceItem ->
                true
            else -> false
        }
    }

    override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return when {
            oldItem is ExcludedChatItem && newItem is ExcludedChatItem ->
                oldItem == newItem
            // Only the enabled flag decides whether the toggle row is rebound.
            oldItem is FeatureEnabledToggleItem && newItem is FeatureEnabledToggleItem ->
                oldItem.isEnabled == newItem.isEnabled
            // Headers were already matched on their title, so a matched pair has nothing further
            // to rebind.
            oldItem is HeaderItem && newItem is HeaderItem ->
                true
            // Only currentValue is compared, so changes to other fields of a counter header do not
            // cause a rebind.
            oldItem is HeaderWithCounterItem && newItem is HeaderWithCounterItem ->
                oldItem.currentValue == newItem.currentValue
            oldItem is MessagesFilterActionItem && newItem is MessagesFilterActionItem ->
                oldItem == newItem
            oldItem is MessagesFilterNameItem && newItem is MessagesFilterNameItem ->
                oldItem == newItem
            oldItem is MessagesFilterWordItem && newItem is MessagesFilterWordItem ->
                oldItem == newItem
            // Red action rows match by class alone, so new text keeps the same row and only
            // rebinds it.
            oldItem is RedTextActionItem && newItem is RedTextActionItem ->
                oldItem.text == newItem.text
            oldItem is SectionDescriptionItem && newItem is SectionDescriptionItem ->
                oldItem.text == newItem.text
            oldItem is SectionSpaceItem && newItem is SectionSpaceItem ->
                true
            else -> false
        }
    }
}
