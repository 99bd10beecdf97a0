package com.dalsaLix.ui.premium.gift.preview

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays GiftForkPremiumPreviewView commands for GiftForkPremiumPreviewPresenter.
 */
class `GiftForkPremiumPreviewPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `GiftForkPremiumPreviewView$$State`()
}
