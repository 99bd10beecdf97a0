/*
 * Shows one main tab type as a checkable row that can be reordered. The base item gets canReorder
 * set to true and a click action that forwards only SettingsTabConfigCell views. onBind fills the
 * cell, enables or disables the checkbox from the tab type, and starts a drag from the reorder
 * button. Diffing matches rows by tabType and rebinds them when isChecked changes.
 */
package com.dalsaLix.fork.recycler.item

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.SettingsTabConfigCell
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

class MainTabConfigItem(
    val tabType: MainTabType,
    private val isChecked: Boolean,
    private val onClickAction: Callback1<SettingsTabConfigCell>,
) : SimpleItem(
    ViewTypes.MAIN_TAB_CONFIG,
    onClickAction = { v, _, _ ->
        (v as? SettingsTabConfigCell)?.let { onClickAction.invoke(it) }
    },
    canReorder = true
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? SettingsTabConfigCell)?.run {
            set(tabType.title, isChecked, adapter.isNeedDivider(position))
            // Tabs whose type has canToggle false get a disabled checkbox. The flag is set on
            // every bind so a recycled cell does not keep a previous tab's setting.
            setCheckboxEnabled(tabType.canToggle)
            // The drag starts on press when the adapter has an itemTouchHelper. Returning false
            // reports the touch as not handled.
            setOnReorderButtonTouchListener { _, event ->
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    adapter.itemTouchHelper?.startDrag(holder)
                }
                false
            }
        }
    }

    override fun isSameItem(item: Item): Boolean {
        return item is MainTabConfigItem && tabType == item.tabType
    }

    override fun isSameContent(item: Item): Boolean {
        // canToggle follows from tabType, so comparing tabType covers it. onClickAction is not
        // compared.
        return item is MainTabConfigItem && tabType == item.tabType && isChecked == item.isChecked
    }
}
