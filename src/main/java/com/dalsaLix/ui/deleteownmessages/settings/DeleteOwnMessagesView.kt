/*
 * Calls that the delete-own-messages presenter makes on its screen. Render and progress are kept
 * for replay, and pickers, dialogs, hints and menus are shown once.
 */
package com.dalsaLix.ui.deleteownmessages.settings

import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesProgress
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface DeleteOwnMessagesView : BaseView {

    /**
     * Only the latest state is replayed to a view that attaches later.
     */
    @AddToEndSingle
    fun render(state: DeleteOwnMessagesSettingsState)

    @OneExecution
    fun showFromDatePicker(selected: Int, min: Int, max: Int)

    @OneExecution
    fun showToDatePicker(selected: Int, min: Int, max: Int)

    @OneExecution
    fun showConfirmDialog()

    /**
     * Only the latest progress is replayed.
     */
    @AddToEndSingle
    fun renderProgress(progress: DeleteOwnMessagesProgress)

    @OneExecution
    fun showReactionsHint()

    @OneExecution
    fun showPeriodResetMenu()
}
