/*
 * Supplies a new MiniAppsRootView$$State instance to Moxy for MiniAppsRootPresenter's view
 * commands.
 */
package com.dalsaLix.ui.mini_apps.root

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MiniAppsRootPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> =
        `MiniAppsRootView$$State`()

}
