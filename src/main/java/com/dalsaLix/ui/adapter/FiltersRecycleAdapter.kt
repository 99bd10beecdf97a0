package com.dalsaLix.ui.adapter

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric.ViewTypes

/**
 * Node adapter that presentationAdapterModule provides under this name; the commit adds no
 * providers to it.
 */
class FiltersRecycleAdapter : BaseNodeAdapter() {
    override fun getItemType(data: List<BaseNode>, position: Int): Int = ViewTypes.SECTION_SPACE
}
