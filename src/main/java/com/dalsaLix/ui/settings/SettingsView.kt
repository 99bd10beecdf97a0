/*
 * Declares the settings screen's view contract; both methods use a one-shot strategy, so each call
 * reaches a view once and is not replayed afterwards.
 */
package com.dalsaLix.ui.settings

import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

interface SettingsView : BaseView {
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun showConfirmSwitchEnvironmentDialog(model: DialogModel, callback: Callback)
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun showInviteShareSheet()
}
