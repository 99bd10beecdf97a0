/*
 * A Moxy view state provider that returns a new EmojiView$$State on each getViewState call.
 */
package com.dalsaLix.ui.klipy

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `EmojiViewPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `EmojiView$$State`()
}
