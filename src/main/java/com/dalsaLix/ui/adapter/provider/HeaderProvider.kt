/*
 * Binds a HeaderItem row as one themed title line inside a root frame. The background key,
 * horizontal and top padding and title colour key are fields on the provider, not on the item, so
 * each setter changes every header row this provider binds afterwards. Rows already on screen keep
 * their old look until they are bound again. Each bind applies all of these fields before it
 * writes the item's title.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.HeaderItem
import com.dalsaLix.utils.extentions.common.setMediumTypeface
import com.dalsaLix.utils.extentions.common.setPadding
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class HeaderProvider : BaseNodeProvider() {

    override val itemViewType: Int = IdFabric.ViewTypes.HEADER_CELL
    override val layoutId: Int = R.layout.fork_recycle_item_wallet_dashboard_header

    /**
     * Null by default, meaning the row background is not touched at all, so a recycled view keeps
     * whatever background it already had.
     */
    private var backgroundColorKey: Int? = null

    /**
     * The same value goes to the left and the right padding of the root frame.
     */
    private var extraPaddingHorizontal: Int = 0
    private var extraPaddingTop: Int = 0

    /**
     * Defaults to the secondary grey text key until setTitleTextColorKey replaces it.
     */
    private var titleTextColorKey: Int = Theme.key_windowBackgroundWhiteGrayText2

    /**
     * The library's entry point for a full bind; the cast fails for any node that is not a
     * HeaderItem.
     */
    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        convert(helper, item as HeaderItem)
    }

    fun convert(helper: BaseViewHolder, item: HeaderItem) {
        with(helper) {
            backgroundColorKey?.also { setThemedBackgroundColor(R.id.frame_root, it) }
            setMediumTypeface(R.id.text_header)
            setThemedTextColor(R.id.text_header, titleTextColorKey)
            // The horizontal value is passed twice so left and right always match; for example 16
            // gives 16 on each side, with extraPaddingTop above.
            setPadding(R.id.frame_root, extraPaddingHorizontal, extraPaddingTop, extraPaddingHorizontal)
            setText(R.id.text_header, item.title)
        }
    }

    fun setBackgroundColorKey(backgroundColorKey: Int?) {
        this.backgroundColorKey = backgroundColorKey
    }

    fun setExtraPaddingHorizontal(extraPaddingHorizontal: Int) {
        this.extraPaddingHorizontal = extraPaddingHorizontal
    }

    fun setExtraPaddingTop(extraPaddingTop: Int) {
        this.extraPaddingTop = extraPaddingTop
    }

    fun setTitleTextColorKey(titleTextColorKey: Int) {
        this.titleTextColorKey = titleTextColorKey
    }
}
