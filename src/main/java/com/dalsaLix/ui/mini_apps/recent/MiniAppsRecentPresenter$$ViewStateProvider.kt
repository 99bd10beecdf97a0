/*
 * Gives Moxy a new MiniAppsRecentView$$State each time a view state is requested.
 */
package com.dalsaLix.ui.mini_apps.recent

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MiniAppsRecentPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `MiniAppsRecentView$$State`()
}
