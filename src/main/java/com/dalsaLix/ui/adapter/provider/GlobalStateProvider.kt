package com.dalsaLix.ui.adapter.provider

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.ui.custom.state.GlobalStateLayout
import org.telegram.messenger.AndroidUtilities

/**
 * Binds the [GlobalStateItem] row: the state fills the list's height when [matchParentHeight] is
 * set, and its retry button runs the action set here.
 */
class GlobalStateProvider : BaseItemProvider<GlobalStateItem>() {

    override val itemViewType: Int = IdFabric.ViewTypes.GLOBAL_STATE

    /** -1: the row is built in code. */
    override val layoutId: Int = -1

    @set:JvmName("assignMatchParentHeight")
    var matchParentHeight: Boolean = false

    private var onRetryButtonClickAction: (() -> Unit)? = null

    fun setMatchParentHeight(matchParentHeight: Boolean) {
        this.matchParentHeight = matchParentHeight
    }

    fun setOnRetryButtonClickAction(action: () -> Unit) {
        onRetryButtonClickAction = action
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(GlobalStateLayout(parent.context))
    }

    override fun convert(helper: BaseViewHolder, item: GlobalStateItem) {
        (helper.itemView as GlobalStateLayout).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                if (matchParentHeight) RecyclerView.LayoutParams.MATCH_PARENT else AndroidUtilities.dp(320f)
            )
            setInternalState(item.state)
            setRetryButtonClickListener { onRetryButtonClickAction?.invoke() }
        }
    }
}
