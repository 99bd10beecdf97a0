/*
 * Builds a row on FiltersSetupActivity.SuggestedFilterCell that shows a title, an optional
 * subtitle and a button. A tap on the row calls onClickAction. onButtonClickAction is given to the
 * cell at bind time for the button itself. isEnabled is passed to SimpleItem unchanged and is not
 * stored here.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils
import org.telegram.ui.FiltersSetupActivity

class TextButtonCellItem(
    isEnabled: Boolean,
    private val title: CharSequence,
    private val subtitle: CharSequence?,
    private val buttonText: CharSequence,
    private val onButtonClickAction: Callbacks.Callback,
    private val onClickAction: Callbacks.Callback
) : SimpleItem(IdFabric.ViewTypes.TEXT_BUTTON, null, { v: View, x: Float?, y: Float? ->
    onClickAction.invoke()
}, false, isEnabled) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        // Binding is skipped when the view is another type, and a null subtitle is passed through
        // as it is.
        holder.itemView.let {
            (it as? FiltersSetupActivity.SuggestedFilterCell)?.bind(
                title, subtitle, buttonText, onButtonClickAction, adapter.isNeedDivider(position)
            )
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        return other is TextButtonCellItem
    }

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        // Only the three texts are compared. The callbacks and isEnabled are not, so changing them
        // alone does not rebind the row.
        return item is TextButtonCellItem
                && title == item.title
                && subtitle == item.subtitle
                && buttonText == item.buttonText
    }
}
