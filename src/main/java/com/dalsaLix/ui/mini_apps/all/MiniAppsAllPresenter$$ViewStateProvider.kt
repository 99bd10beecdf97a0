/*
 * Supplies the presenter's view state: each call to getViewState returns a new
 * MiniAppsAllView$$State instance.
 */
package com.dalsaLix.ui.mini_apps.all

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MiniAppsAllPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `MiniAppsAllView$$State`()
    }
}
