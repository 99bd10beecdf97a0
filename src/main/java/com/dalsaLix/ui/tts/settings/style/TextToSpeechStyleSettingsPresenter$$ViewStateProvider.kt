package com.dalsaLix.ui.tts.settings.style

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays TextToSpeechStyleSettingsView commands for TextToSpeechStyleSettingsPresenter.
 */
class `TextToSpeechStyleSettingsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TextToSpeechStyleSettingsView$$State`()
}
