/*
 * Declares the calls its presenter makes on the export settings screen. render uses
 * AddToEndSingle, so the latest settings state survives a reattach; the pickers, the date reset
 * menus, the permission request and the progress sheet each run once.
 */
package com.dalsaLix.ui.export.settings

import com.dalsaLix.model.export.ChatHistoryExportDestination
import com.dalsaLix.model.export.ChatHistoryExportFormat
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface ChatHistoryExportView : BaseView {

    @AddToEndSingle
    fun render(state: ChatHistoryExportSettingsState)

    @OneExecution
    fun showFormatPicker(selected: ChatHistoryExportFormat)

    @OneExecution
    fun showSaveToPicker(selected: ChatHistoryExportDestination)

    @OneExecution
    fun launchSafPicker()

    /**
     * The three ints share one unit, which this interface does not fix; the state class passes
     * them through unchanged.
     */
    @OneExecution
    fun showFromDatePicker(current: Int, minDate: Int, maxDate: Int)

    @OneExecution
    fun showToDatePicker(current: Int, minDate: Int, maxDate: Int)

    @OneExecution
    fun showFromDateResetMenu()

    @OneExecution
    fun showToDateResetMenu()

    @OneExecution
    fun requestStoragePermission()

    @OneExecution
    fun openProgressSheet()
}
