/*
 * Gives Moxy a fresh ProfileMarkSettingsView$$State per call, which queues the presenter's view
 * commands.
 */
package com.dalsaLix.ui.profile_mark

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `PeerColorPresenter$$ViewStateProvider` :
    ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `ProfileMarkSettingsView$$State`()
}
