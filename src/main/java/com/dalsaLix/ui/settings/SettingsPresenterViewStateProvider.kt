/*
 * Gives Moxy a new SettingsView$$State instance to act as the presenter's view state.
 */
package com.dalsaLix.ui.settings

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SettingsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `SettingsView$$State`()
}
