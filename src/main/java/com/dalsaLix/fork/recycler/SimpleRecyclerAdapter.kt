/*
 * Shows a list of SimpleItem rows built by an AdapterDelegate. updateItems asks the delegate for
 * the whole list, stores it, finds the runs of reorderable rows and then notifies the list, with
 * diffing when animated. Each row chooses its view type, and onCreateViewHolder builds the
 * matching cell; binding is left to the row's onBind, which can call back into helpers such as
 * isNeedDivider and getNextViewType. During a drag, moveItem changes the stored order directly,
 * and the delegate is expected to produce the same order on its next fill. Without a delegate,
 * updateItems yields an empty list.
 */
package com.dalsaLix.fork.recycler

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.ReorderSection
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.AllDialogsTabFloatingActionButtonsCell
import com.dalsaLix.fork.ui.view.DailyProgressView
import com.dalsaLix.fork.ui.view.DialogTypesChooserView
import com.dalsaLix.fork.ui.view.DialogsSortingTabCell
import com.dalsaLix.fork.ui.view.ContextMenusChooserView
import com.dalsaLix.fork.ui.view.MessageOwnerChooserView
import com.dalsaLix.fork.ui.view.SettingsTabConfigCell
import com.dalsaLix.fork.ui.view.StableConnectionHeroView
import com.dalsaLix.ui.common.FeatureCell
import com.dalsaLix.ui.custom.IconSectionView
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.CheckBoxCell
import org.telegram.ui.Cells.HeaderCell
import org.telegram.ui.Cells.NotificationsCheckCell
import org.telegram.ui.Cells.PollEditTextCell
import org.telegram.ui.Cells.RadioCell
import org.telegram.ui.Cells.SlideIntChooseView
import org.telegram.ui.Cells.TextCell
import org.telegram.ui.Cells.TextCheckBoxCell
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.Cells.TextCheckCell2
import org.telegram.ui.Cells.TextInfoPrivacyCell
import org.telegram.ui.Cells.TextSettingsCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils
import org.telegram.ui.Components.RecyclerListView
import org.telegram.ui.FilterCreateActivity
import org.telegram.ui.FiltersSetupActivity
import org.telegram.ui.GradientHeaderActivity
import org.telegram.ui.NotificationsSoundActivity

/**
 * Adapter of a settings-style list: the delegate fills the rows, each row binds itself, and
 * consecutive rows that can be reordered make one reorder section.
 */
class SimpleRecyclerAdapter(
    private val context: Context,
    private val resourcesProvider: Theme.ResourcesProvider? = null
) : AdapterWithDiffUtils() {

    private var delegate: AdapterDelegate? = null
    private var items: List<SimpleItem> = emptyList()
    /**
     * Runs of consecutive reorderable rows, each as its first and last index, rebuilt on every
     * updateItems.
     */
    private var reorderSections: List<ReorderSection> = emptyList()

    /**
     * The adapter only stores the helper; the setter accepts null to detach it.
     */
    var itemTouchHelper: ItemTouchHelper? = null
        private set

    fun setDelegate(delegate: AdapterDelegate) {
        this.delegate = delegate
    }

    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper?) {
        this.itemTouchHelper = itemTouchHelper
    }

    /**
     * Asks the delegate for the rows again. Animated, only the rows that changed are updated.
     */
    fun updateItems(animated: Boolean, notify: Boolean) {
        // The old list is kept so the animated path can compare it with the new one.
        val oldItems = items
        val newItems = ArrayList<SimpleItem>()
        delegate?.fillItems(newItems)
        items = newItems
        // Sections are derived from the new rows before any notification, so a drag that starts
        // right afterwards sees the current ranges.
        reorderSections = findReorderSections(newItems)
        // With notify false the rows are replaced silently, and the caller must tell the list
        // itself, or the view keeps showing the old rows.
        if (!notify) return
        if (animated) {
            // Both lists go to the base class's setItems; the rows answer isSameItem and
            // isSameContent, so only rows that changed are rebound.
            setItems(oldItems, newItems)
        } else {
            // Without animation every visible row is rebound.
            notifyDataSetChanged()
        }
    }

    /**
     * Moves a dragged row; the delegate's next fill is expected to hold the new order.
     */
    fun moveItem(from: Int, to: Int) {
        // Example: rows [a, b, c, d] with from 1 and to 3. removeAt(1) gives [a, c, d], and add(3,
        // b) gives [a, c, d, b], which matches notifyItemMoved(1, 3).
        val moved = items.toMutableList()
        moved.add(to, moved.removeAt(from))
        // reorderSections is left as it is: ReorderHelperCallback keeps each move inside one
        // section, and every row in a section has canReorder, so the ranges stay correct.
        items = moved
        notifyItemMoved(from, to)
    }

    /**
     * Out-of-range positions, such as NO_POSITION (-1) from a holder that is being removed, give
     * null instead of an exception.
     */
    fun getItem(position: Int): SimpleItem? = items.getOrNull(position)

    fun getReorderSections(): List<ReorderSection> = reorderSections

    fun callOnItemClick(position: Int, view: View, x: Float?, y: Float?) {
        // Rows without a click action ignore the call. The coordinates are nullable and are passed
        // on unchanged.
        getItem(position)?.onItemClickAction?.invoke(view, x, y)
    }

    /** View type of the next row, or -1 after the last one. */
    fun getNextViewType(position: Int): Int = getItem(position + 1)?.viewType ?: -1

    /**
     * A row draws its bottom divider when the next row continues the same block.
     */
    fun isNeedDivider(position: Int): Boolean {
        // The last row gets no divider, and neither does a row followed by a DividerCellItem or a
        // TextInfoPrivacyCellItem, since those end the block.
        val next = getItem(position + 1) ?: return false
        return next !is DividerCellItem && next !is TextInfoPrivacyCellItem
    }

    override fun getItemCount(): Int = items.size

    /**
     * Unlike getItem, this indexes directly; RecyclerView only asks for positions below
     * getItemCount.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    /**
     * Only rows with a click action are reported enabled; a holder with no valid position counts
     * as disabled.
     */
    override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean {
        val item = getItem(holder.adapterPosition) ?: return false
        return item.onItemClickAction != null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Several types share a cell class. CHAT_ATTACH_ALERT_BUTTON is a TextCheckCell like
        // TEXT_CHECK_CELL, and MAIN_TAB_CONFIG and FORMATTING_ITEM_CONFIG both use
        // SettingsTabConfigCell. Any other type, TOP_PADDING among them, gets a bare View.
        val view: View = when (viewType) {
            ViewTypes.TEXT_CHECK_CELL -> TextCheckCell(context, resourcesProvider)
            ViewTypes.TEXT_CHECK_CELL_2 -> TextCheckCell2(context, resourcesProvider)
            ViewTypes.HEADER_CELL -> HeaderCell(context, resourcesProvider)
            ViewTypes.TEXT_INFO_PRIVACY_CELL -> TextInfoPrivacyCell(context, resourcesProvider)
            ViewTypes.TEXT_CELL -> TextCell(context, resourcesProvider)
            ViewTypes.TEXT_SETTINGS_CELL -> TextSettingsCell(context, resourcesProvider)
            ViewTypes.CHECK_BOX_CELL -> CheckBoxCell(context, 1, resourcesProvider)
            ViewTypes.TEXT_CHECK_BOX_CELL -> TextCheckBoxCell(context, false)
            ViewTypes.RADIO_CELL -> RadioCell(context, resourcesProvider)
            ViewTypes.NOTIFICATIONS_CHECK_CELL -> NotificationsCheckCell(context)
            ViewTypes.NOTIFICATIONS_CHECK_CELL_WITH_ICON -> NotificationsCheckCell(context, 21, 70, true, resourcesProvider)
            ViewTypes.SLIDE_INT_CHOOSE_CELL -> SlideIntChooseView(context, resourcesProvider)
            ViewTypes.TEXT_INPUT_CELL -> PollEditTextCell(context)
            ViewTypes.CIRCLE_ICON_TEXT_OPTIONS -> FilterCreateActivity.LinkCell(context)
            ViewTypes.CREATE_NEW -> FilterCreateActivity.CreateLinkCell(context)
            ViewTypes.HINT_HEADER -> FiltersSetupActivity.HintInnerCell(context)
            ViewTypes.TEXT_BUTTON -> FiltersSetupActivity.SuggestedFilterCell(context)
            ViewTypes.REORDERED_TEXT_OPTIONS -> FiltersSetupActivity.FilterCell(context)
            ViewTypes.RADIO_CELL_WITH_RIGHT_ICON -> NotificationsSoundActivity.ToneCell(context)
            ViewTypes.HEADER_WITH_LOTTIE -> GradientHeaderActivity.BackgroundView(context)
            ViewTypes.DAYS_PROGRESS -> DailyProgressView(context)
            ViewTypes.FEATURE_CELL -> FeatureCell(context)
            ViewTypes.ICON_SECTION -> IconSectionView(context)
            ViewTypes.ALL_DIALOGS_TAB_FLOATING_ACTION_BUTTONS -> AllDialogsTabFloatingActionButtonsCell(context)
            ViewTypes.MAIN_TAB_CONFIG, ViewTypes.FORMATTING_ITEM_CONFIG -> SettingsTabConfigCell(context)
            ViewTypes.STABLE_CONNECTION_HERO -> StableConnectionHeroView(context)
            ViewTypes.CONTEXT_MENUS_CHOOSER -> ContextMenusChooserView(context)
            ViewTypes.DIALOG_TYPES_CHOOSER -> DialogTypesChooserView(context)
            ViewTypes.MESSAGE_OWNER_CHOOSER -> MessageOwnerChooserView(context)
            ViewTypes.CHAT_ATTACH_ALERT_BUTTON -> TextCheckCell(context, resourcesProvider)
            ViewTypes.DIALOGS_SORTING_TAB -> DialogsSortingTabCell(context)
            ViewTypes.BOTTOM_SHEET_HEADER -> FilterCreateActivity.FilterInvitesBottomSheet.HeaderView(context)
            // An empty container, which DividerCellItem fills with a shadow or a line on each
            // bind.
            ViewTypes.DIVIDER_CELL -> FrameLayout(context)
            else -> View(context)
        }
        // Dividers, info cells and top padding keep their own background, so the window colour or
        // the shadow shows through; every other cell gets the white row background.
        if (viewType != ViewTypes.DIVIDER_CELL && viewType != ViewTypes.TEXT_INFO_PRIVACY_CELL && viewType != ViewTypes.TOP_PADDING) {
            view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider))
        }
        // Every row spans the list's width and takes the height its content needs.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return RecyclerListView.Holder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The last-item flag is true only at items.size - 1; with 5 rows, only position 4 gets it.
        items[position].onBind(this, holder, position, position == items.size - 1)
    }

    /**
     * Example: canReorder flags [no, yes, yes, no, yes] give sections (1, 2) and (4, 4). The run
     * starting at 1 closes when index 3 is not reorderable, and the run starting at 4 is still
     * open when the loop ends.
     */
    private fun findReorderSections(items: List<SimpleItem>): List<ReorderSection> {
        val sections = ArrayList<ReorderSection>()
        var start = -1
        items.forEachIndexed { index, item ->
            if (item.canReorder) {
                if (start == -1) start = index
            } else if (start != -1) {
                sections += ReorderSection(start, index - 1)
                start = -1
            }
        }
        // Closes a run that lasts to the final row, which the loop never closes itself.
        if (start != -1) sections += ReorderSection(start, items.size - 1)
        return sections
    }
}
