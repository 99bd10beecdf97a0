/*
 * Builds one row of a popup menu, optionally with a nested submenu that opens on a swipe-back
 * page. When the sub item list is empty, the row only runs the callback on click. Otherwise the
 * constructor also builds a page with a Back row above a RecyclerListView of options and gaps,
 * registers that page with the popup's swipe-back, and opens it on click. SubMenuItemsAdapter maps
 * each MenuItem to a row type and binds title and icon. Both kinds of row, and the list itself,
 * force exact heights derived from optionItemHeightPx and gapItemHeightPx, so the list's height
 * can be computed from the item counts.
 */
package com.dalsaLix.fork.ui.view

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.setPaddingIfRTL
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.ui.ai.chat.MenuItem
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import kotlin.math.min
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBarMenuSubItem
import org.telegram.ui.ActionBar.ActionBarPopupWindow
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RecyclerListView

@SuppressLint("ViewConstructor")
class MoreMenuItem(
    popupWindowLayout: ActionBarPopupWindow.ActionBarPopupWindowLayout,
    callback: Callback?,
    subItemClickAction: Callback1<String>,
    val item: ActionBarMenuSubItem,
    val subItems: List<MenuItem>,
) : FrameLayout(item.context) {

    /**
     * Height of one option row, used both to force each SubMenuItemView's height and to compute
     * the list's total height in the init block.
     */
    private val optionItemHeightPx by unsafeLazy { dpToPx(48) }
    /**gap between options**/
    internal val gapItemHeightPx by unsafeLazy { dpToPx(8) }

    private inner class SubMenuItemsAdapter : RecyclerListView.SelectionAdapter() {

        /**
         * Gap rows report disabled, so the selection adapter treats them as not clickable; every
         * other row type is enabled.
         */
        override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean {
            return holder.itemViewType != IdFabric.ViewTypes.SUB_ITEM_GAP
        }

        /**[getItemViewType] distinguishes only [MenuItem.Option] and [MenuItem.Gap],
         * [MenuItem.InfoBlock] is temporary not supported**/
        override fun getItemViewType(position: Int): Int {
            // The position checks come before the Gap check, so the first and last entries get the
            // top and bottom types whatever their MenuItem kind; only middle entries can become
            // SUB_ITEM_GAP.
            return when {
                position.isZero() -> {
                    IdFabric.ViewTypes.SUB_ITEM_TOP
                }

                position == subItems.lastIndex -> {
                    IdFabric.ViewTypes.SUB_ITEM_BOTTOM
                }

                subItems[position] is MenuItem.Gap -> {
                    IdFabric.ViewTypes.SUB_ITEM_GAP
                }

                else -> {
                    IdFabric.ViewTypes.SUB_ITEM_MIDDLE
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            // A gap row is a plain FrameLayout whose onMeasure keeps the parent's width but forces
            // the height to exactly gapItemHeightPx.
            val view = if (viewType == IdFabric.ViewTypes.SUB_ITEM_GAP) {
                object : FrameLayout(context) {

                    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                        super.onMeasure(
                            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(gapItemHeightPx, MeasureSpec.EXACTLY)
                        )
                    }
                }.also {
                    it.minimumWidth = dpToPx(200)
                    it.layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        gapItemHeightPx
                    )
                }
            } else {
                // Top, bottom and middle rows share SubMenuItemView; the view type only decides
                // the two flags passed to its base constructor.
                SubMenuItemView(viewType).also {
                    it.minimumWidth = dpToPx(200)
                    it.layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }

            return RecyclerListView.Holder(view)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) {
            // Binding is chosen by the item's kind, not by the view type, and the safe cast leaves
            // the row untouched if its view is not an ActionBarMenuSubItem.
            val item = subItems[position]
            when (item) {
                is MenuItem.Option -> {
                    holder.itemView.let { v ->
                        (v as? ActionBarMenuSubItem)?.apply {
                            // There are three ways to supply an icon: a drawable resource set with
                            // the text, a URL passed to setIcon, or a setter lambda that receives
                            // the row's imageView and configures it itself.
                            when (item.icon) {
                                is MenuItem.IconType.DrawableResource -> {
                                    setTextAndIcon(item.title, item.icon.resId)
                                }

                                is MenuItem.IconType.Remote -> {
                                    setText(item.title)
                                    setIcon(item.icon.url)
                                }

                                is MenuItem.IconType.DrawableSetter -> {
                                    setText(item.title)
                                    item.icon.setterAction.invoke(imageView)
                                }
                            }
                        }
                    }
                }

                is MenuItem.Gap -> {
                    // Gap rows are painted with the theme's submenu separator colour.
                    holder.itemView.let { v ->
                        (v as FrameLayout)
                            .setBackgroundColor(toThemedColor(Theme.key_actionBarDefaultSubmenuSeparator))
                    }
                }

                is MenuItem.InfoBlock -> error("Stub value is used, need to add correct value")
            }
        }

        override fun getItemCount(): Int {
            return subItems.size
        }
    }

    /**
     * Passes whether viewType is SUB_ITEM_TOP and whether it is SUB_ITEM_BOTTOM as the base
     * class's two flags.
     */
    private inner class SubMenuItemView(viewType: Int) : ActionBarMenuSubItem(
        context,
        viewType == IdFabric.ViewTypes.SUB_ITEM_TOP,
        viewType == IdFabric.ViewTypes.SUB_ITEM_BOTTOM
    ) {

        /**
         * Keeps the offered width but forces every option row to exactly optionItemHeightPx, which
         * the list's own height calculation relies on.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(optionItemHeightPx, MeasureSpec.EXACTLY)
            )
        }
    }

    init {
        // The right arrow is shown only when there is a submenu to open.
        if (subItems.isNotEmpty()) {
            item.setRightIcon(R.drawable.msg_arrowright)
        }
        addView(item, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        // With no sub items, a click only runs the optional callback; no swipe-back page is
        // created.
        if (subItems.isEmpty()) {
            item.safeThrottledClick {
                callback?.invoke()
            }
        } else {
            val goBackItem = ActionBarMenuSubItem(
                context, true, false, item.resourcesProvider
            )
            goBackItem.setItemHeight(44)
            goBackItem.setTextAndIcon(telegramString(R.string.Back), R.drawable.msg_arrow_back)
            goBackItem.textView?.setPaddingIfRTL(dpToPx(40), 0)
            val goBackItemContainer = FrameLayout(context)
            goBackItemContainer.addView(goBackItem)
            // Back closes the foreground swipe-back page; if the popup has no swipeBack, the call
            // is skipped.
            goBackItemContainer.safeThrottledClick {
                popupWindowLayout.swipeBack?.closeForeground()
            }
            val subItemsMenu = object : RecyclerListView(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // The list is sized to its content, capped by the height it is offered. For
                    // example, 3 options and 1 gap need 3 × 48dp + 8dp = 152dp, converted to px;
                    // if the parent offers less, the list gets that limit and scrolls.
                    val optionsHeight = optionItemHeightPx * subItems.count { it is MenuItem.Option }
                    val gapsHeight = gapItemHeightPx * subItems.count { it is MenuItem.Gap }

                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            min(optionsHeight + gapsHeight, MeasureSpec.getSize(heightMeasureSpec)),
                            MeasureSpec.EXACTLY
                        )
                    )
                }
            }
            subItemsMenu.layoutManager = LinearLayoutManager(subItemsMenu.context)
            val subItemsMenuAdapter = SubMenuItemsAdapter()
            subItemsMenu.adapter = subItemsMenuAdapter
            // Only Option rows report their id; gaps, and any position outside the list thanks to
            // getOrNull, are ignored.
            subItemsMenu.setOnItemClickListener { _, position ->
                (subItems.getOrNull(position) as? MenuItem.Option)?.let { subItem ->
                    subItemClickAction(subItem.id)
                }
            }
            val subMenuLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(toThemedColor(Theme.key_actionBarDefaultSubmenuBackground))
                addView(goBackItemContainer)
                addView(subItemsMenu, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
            }
            // The handle returned here is what openForeground later needs in order to show this
            // page.
            val subMenuView = popupWindowLayout.addViewToSwipeBack(subMenuLayout)
            // On each click, the callback runs first; then both views are re-measured and the rows
            // rebound, so the list height and contents match subItems just before the page is
            // brought to the foreground.
            item.safeThrottledClick {
                callback?.invoke()
                subItemsMenu.requestLayout()
                subMenuLayout.requestLayout()
                subItemsMenu.adapter?.notifyDataSetChanged()
                popupWindowLayout.swipeBack?.openForeground(subMenuView)
            }
        }
    }

    companion object
}
