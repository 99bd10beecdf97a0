/*
 * Declares the calls its presenter makes on the export progress screen. Only render is kept as the
 * one latest state for a view that reattaches; each of the other five runs once.
 */
package com.dalsaLix.ui.export.progress

import android.net.Uri
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface ChatHistoryExportProgressView : BaseView {

    @AddToEndSingle
    fun render(state: ChatHistoryExportProgressUiState)

    @OneExecution
    fun showStopConfirmation()

    @OneExecution
    fun openExportedContent(uri: Uri)

    @OneExecution
    fun openSavedMessages(account: Int)

    @OneExecution
    fun showFailedDialog(message: String)

    @OneExecution
    fun dismissSheet()
}
