/*
 * Commands its presenter sends to the voice or vibe settings screen.
 */
package com.dalsaLix.ui.tts.settings.style

import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface TextToSpeechStyleSettingsView : BaseView {

    @OneExecution
    fun showProviderPicker(items: List<TextToSpeechProviderSource>, selectedItem: TextToSpeechProviderSource, isPremium: Boolean)

    /**
     * AddToEndSingle: only the latest state stays queued and is replayed to a reattached view.
     */
    @AddToEndSingle
    fun showGlobalState(state: GlobalState)

    /**
     * OneExecution: run once on a view, then dropped from the queue.
     */
    @OneExecution
    fun resetGlobalState()

    @OneExecution
    fun showChangeProviderBulletin(description: String, action: String)

    @OneExecution
    fun showForkPremiumRequired(forkPremiumFeature: ForkPremiumFeatureData)

    /**
     * Only the latest updateList is kept for replay.
     */
    @AddToEndSingle
    fun updateList()
}
