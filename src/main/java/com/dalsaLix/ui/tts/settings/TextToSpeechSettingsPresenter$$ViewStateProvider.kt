package com.dalsaLix.ui.tts.settings

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays TextToSpeechSettingsView commands for TextToSpeechSettingsPresenter.
 */
class `TextToSpeechSettingsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TextToSpeechSettingsView$$State`()
}
