/*
 * Wraps a StableConnectionHeroState, a loading flag and a button callback as the hero row of a
 * list, and passes all three to StableConnectionHeroView.bind. Diffing treats every hero item as
 * the same row and compares only state and the loading flag.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.StableConnectionHeroView
import com.dalsaLix.model.proxy.StableConnectionHeroState
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

class StableConnectionHeroItem(
    private val state: StableConnectionHeroState,
    private val isButtonLoading: Boolean,
    private val onButtonClick: () -> Unit
) : SimpleItem(ViewTypes.STABLE_CONNECTION_HERO) {

    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? StableConnectionHeroView)?.bind(state, isButtonLoading, onButtonClick)
    }

    override fun isSameItem(item: Item): Boolean {
        // Any two hero items count as the same item, so the list holds one hero row whose content
        // updates in place.
        return item is StableConnectionHeroItem
    }

    override fun isSameContent(item: Item): Boolean {
        // onButtonClick is not part of the content check, so a change to the callback alone does
        // not mark the row as changed.
        return item is StableConnectionHeroItem && state == item.state && isButtonLoading == item.isButtonLoading
    }
}
