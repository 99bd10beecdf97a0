/*
 * Declares what the messages-filter details presenter can ask of its screen. Commands marked
 * OneExecution (the menu, confirmation dialogs, opening other screens) reach the view once and are
 * not replayed. The two render commands marked AddToEndSingle keep only their latest call, which
 * Moxy replays to a view that attaches later.
 */
package com.dalsaLix.ui.messages_filter.details

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.ExcludedChatItem
import org.telegram.messenger.MessagesController
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface MessagesFilterDetailsView : BaseView {

    @OneExecution
    fun showMenuItems(items: List<ItemOptionsModel>, word: String)

    @OneExecution
    fun showDeleteFilterConfirmationDialog(dialogModel: DialogModel)

    @OneExecution
    fun openFilterWordScreen(word: String?)

    @OneExecution
    fun openExcludedChatsSelectionScreen(dialogFilter: MessagesController.DialogFilter)

    @OneExecution
    fun showDeleteWordConfirmationDialog(word: String, dialogModel: DialogModel)

    @OneExecution
    fun showDeleteExclusionConfirmationDialog(dialogModel: DialogModel, item: ExcludedChatItem)

    /**
     * A newer renderItems call replaces the queued one, so a reattached view gets only the latest
     * list.
     */
    @AddToEndSingle
    fun renderItems(items: List<BaseNode>)

    @AddToEndSingle
    fun renderSaveButton(isVisible: Boolean, isEnabled: Boolean)
}
