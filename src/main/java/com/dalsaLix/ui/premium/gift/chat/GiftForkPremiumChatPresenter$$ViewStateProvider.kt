package com.dalsaLix.ui.premium.gift.chat

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays GiftForkPremiumChatView commands for GiftForkPremiumChatPresenter.
 */
class `GiftForkPremiumChatPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `GiftForkPremiumChatView$$State`()
}
