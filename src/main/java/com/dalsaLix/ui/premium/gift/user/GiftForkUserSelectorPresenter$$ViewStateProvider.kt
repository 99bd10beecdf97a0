package com.dalsaLix.ui.premium.gift.user

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays GiftForkUserSelectorView commands for GiftForkUserSelectorPresenter.
 */
class `GiftForkUserSelectorPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `GiftForkUserSelectorView$$State`()
}
