/*
 * Shows excluded chat entries in a list, using a code-built UserCell instead of an inflated
 * layout. A full bind fills the cell from the item variant and adds a ripple foreground. A payload
 * bind refills only the data.
 */
package com.dalsaLix.ui.adapter.provider

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.messages_filter.ExcludedChatItem
import com.dalsaLix.utils.extentions.common.setRippleForeground
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.UserCell
import org.telegram.ui.Components.LayoutHelper

class ExcludedChatProvider: BaseItemProvider<ExcludedChatItem>() {

    override val itemViewType: Int = IdFabric.ViewTypes.EXCLUDED_CHAT
    override val layoutId: Int = -1 // it doesn't matter since we create parent ourselves

    /**
     * Each holder wraps a new UserCell with a white themed background, filling the row width.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val cell = UserCell(context, 12, 0, false).apply {
            setSelfAsSavedMessages(true)
            layoutParams = LayoutHelper.createRecycler(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            setBackgroundColor(
                Theme.getColor(Theme.key_windowBackgroundWhite)
            )
        }
        return BaseViewHolder(cell)
    }

    override fun convert(helper: BaseViewHolder, item: ExcludedChatItem) {
        // Any other view type leaves the row untouched.
        val cell = helper.itemView as? UserCell ?: return
        // Users and chats show their status. Chat types show their text. Unknown entries show a
        // lowercase label with their id.
        when(item){
            is ExcludedChatItem.User -> cell.setData(item.user, null, item.status, 0, item.isDividerVisible)
            is ExcludedChatItem.Chat ->  cell.setData(item.chat, null, item.status, 0, item.isDividerVisible)
            is ExcludedChatItem.ChatType -> cell.setData(item.chatType, item.text, null, 0, item.isDividerVisible)
            is ExcludedChatItem.Unknown -> cell.setData(
                "NON_CONTACTS".lowercase(),
                item.id.toString(), null, 0, item.isDividerVisible
            )
        }.also { cell.setRippleForeground() }
    }

    /**
     * Partial updates rebind the same data but keep the ripple from the full bind.
     */
    override fun convert(helper: BaseViewHolder, item: ExcludedChatItem, payloads: List<Any>) {
        val cell = helper.itemView as? UserCell ?: return
        when(item){
            is ExcludedChatItem.User -> cell.setData(item.user, null, item.status, 0, item.isDividerVisible)
            is ExcludedChatItem.Chat -> cell.setData(item.chat, null, item.status, 0, item.isDividerVisible)
            is ExcludedChatItem.ChatType -> cell.setData(item.chatType, item.text, null, 0, item.isDividerVisible)
            is ExcludedChatItem.Unknown -> cell.setData("NON_CONTACTS".lowercase(), item.id.toString(), null, 0, item.isDividerVisible)
        }
    }
}
