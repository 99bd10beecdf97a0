package com.dalsaLix.ui.premium.gift

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy finds this provider by the presenter's class name plus "$$ViewStateProvider"
class `GiftForkPremiumPresenter$$ViewStateProvider` : ViewStateProvider() {
	/**
	 * Each call returns a new view state instance.
	 */
	override fun getViewState(): MvpViewState<out MvpView> = `GiftForkPremiumView$$State`()
}
