/*
 * Binds a header row that shows a title next to a "current/max" counter. A full bind sets the
 * typeface, colours, title, counter and background. A payload bind rewrites only the counter, so
 * an item can report progress without restyling the row. That path relies on an earlier full bind
 * of the same view having set up everything else.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.messages_filter.HeaderWithCounterItem
import com.dalsaLix.utils.extentions.common.setMediumTypeface
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class HeaderWithCounterProvider() : BaseNodeProvider() {

    override val itemViewType: Int = IdFabric.ViewTypes.HEADER_CELL_WITH_COUNTER
    override val layoutId: Int = R.layout.fork_recycle_item_header_with_text

    /**
     * No setter exists for this key, so with this non-null default the full bind always paints the
     * root background white-themed.
     */
    private var backgroundColorKey: Int? = Theme.key_windowBackgroundWhite

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        convert(helper, item as HeaderWithCounterItem)
    }

    /**
     * The adapter takes this path instead of the full bind when an item is refreshed with a
     * non-empty payload.
     */
    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
        convert(helper, item as HeaderWithCounterItem, payloads)
    }

    fun convert(helper: BaseViewHolder, item: HeaderWithCounterItem) {
        with(helper) {
            setMediumTypeface(R.id.text_title)
            setThemedTextColor(R.id.text_title, Theme.key_windowBackgroundWhiteBlueHeader)
            setThemedTextColor(R.id.text_counter, Theme.key_windowBackgroundWhiteGrayText)
            setText(R.id.text_title, item.title)
            // Formats the counter as current over max, e.g. currentValue 3 and maxValue 10 give
            // "3/10"; no bound check is made, so 12 of 10 shows as "12/10".
            setText(R.id.text_counter, "${item.currentValue}/${item.maxValue}")
            backgroundColorKey?.let { setThemedBackgroundColor(R.id.linear_root, it) }
        }
    }

    fun convert(helper: BaseViewHolder, item: HeaderWithCounterItem, payloads: List<Any>) {
        with(helper) {
            // The payload contents are ignored; any payload simply redraws the counter from the
            // item.
            setText(R.id.text_counter, "${item.currentValue}/${item.maxValue}")
        }
    }
}
