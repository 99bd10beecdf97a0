/*
 * Declares the calls the messages filters presenter makes on its screen. renderItems is kept as
 * one latest list for a view that reattaches, while the other five run once each.
 */
package com.dalsaLix.ui.messages_filter

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface MessagesFiltersView : BaseView {

    @OneExecution
    fun showMenuItems(items: List<ItemOptionsModel>, filterId: String)

    @OneExecution
    fun showDeleteFilterConfirmationDialog(filterId: String, dialogModel: DialogModel)

    @OneExecution
    fun showFilterDeletedBulletin(text: String)

    /**
     * filter is nullable, and the state passes null through unchanged.
     */
    @OneExecution
    fun openFilterDetailsScreen(filter: MessagesFilterExtended?)

    @AddToEndSingle
    fun renderItems(items: List<BaseNode>)

    @OneExecution
    fun showPremiumRequiredDialog()
}
