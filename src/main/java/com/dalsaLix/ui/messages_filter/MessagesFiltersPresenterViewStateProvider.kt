/*
 * Supplies Moxy with a new MessagesFiltersView$$State instance as this presenter's view state.
 */
package com.dalsaLix.ui.messages_filter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `MessagesFiltersPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `MessagesFiltersView$$State`()
    }
}
