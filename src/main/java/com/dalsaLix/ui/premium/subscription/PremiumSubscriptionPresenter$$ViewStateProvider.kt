/*
 * Tells Moxy which view state the premium subscription presenter uses, building a new
 * PremiumSubscriptionView$$State on every call.
 */
package com.dalsaLix.ui.premium.subscription

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `PremiumSubscriptionPresenter$$ViewStateProvider` : ViewStateProvider() {

  override fun getViewState(): MvpViewState<out MvpView> {
    return `PremiumSubscriptionView$$State`()
  }
}
