/*
 * Binds the row of dialog-type tabs. On each bind the tabs are set, then selectedType is marked
 * among them, then the click callback is attached, so a recycled view shows this item's state. The
 * chosen type only goes out through the callback; the mark moves when a new item is bound.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.enums.DialogType
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.DialogTypesChooserView
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * Row of dialog-type tabs; picking a tab hands its type to [onDialogTypeSelect].
 */
class DialogTypesChooserItem(
    private val dialogTypes: List<DialogType>,
    private val selectedType: DialogType,
    private val onDialogTypeSelect: Callbacks.Callback1<DialogType>
) : SimpleItem(viewType = ViewTypes.DIALOG_TYPES_CHOOSER, enableSelector = false) {

    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? DialogTypesChooserView)?.apply {
            setDialogTypes(dialogTypes)
            selectDialogType(selectedType)
            setDialogTypeClickCallback(onDialogTypeSelect)
        }
    }

    /**
     * Any two such rows count as one, so the diff rebinds this row in place instead of replacing
     * it.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is DialogTypesChooserItem

    /**
     * The lists compare element by element, so the same types in a new order also rebind the row.
     */
    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean =
        item is DialogTypesChooserItem && dialogTypes == item.dialogTypes && selectedType == item.selectedType
}
