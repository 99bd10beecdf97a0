package com.dalsaLix.fork.ui.dialog.base

import android.content.Context
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import org.telegram.ui.Components.BottomSheetWithRecyclerListView
import org.telegram.ui.Components.RecyclerListView

/**
 * Sheet whose list is a [SimpleRecyclerAdapter] filled by the sheet itself, which must be an
 * [AdapterDelegate]; a tap on a row runs the row's click action.
 */
abstract class BottomSheetWithSimpleRecyclerAdapter(
    context: Context
) : BottomSheetWithRecyclerListView(context, null, false, false, false, null) {

    private var simpleAdapter: SimpleRecyclerAdapter? = null

    /** Set by sheets that place their bulletins at the fork position. */
    var isForkBulletinPosition = false

    abstract fun getActionBarTitle(): CharSequence

    override fun getTitle(): CharSequence = getActionBarTitle()

    override fun createAdapter(listView: RecyclerListView): RecyclerListView.SelectionAdapter {
        val adapter = SimpleRecyclerAdapter(context, resourcesProvider)
        adapter.setDelegate(this as AdapterDelegate)
        listView.setOnItemClickListener { view, position, x, y ->
            adapter.callOnItemClick(position, view, x, y)
        }
        simpleAdapter = adapter
        return adapter
    }

    fun updateItems() {
        simpleAdapter?.updateItems(true, true)
    }

    override fun show() {
        simpleAdapter?.updateItems(false, true)
        super.show()
    }
}
