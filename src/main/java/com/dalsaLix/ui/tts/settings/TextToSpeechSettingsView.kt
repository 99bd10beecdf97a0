/*
 * Commands its presenter sends to the text-to-speech settings screen, each tagged with a Moxy
 * strategy that decides replay.
 */
package com.dalsaLix.ui.tts.settings

import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface TextToSpeechSettingsView : BaseView {

    /**
     * OneExecution: delivered to a view once, then dropped.
     */
    @OneExecution
    fun showProviderPicker(items: List<TextToSpeechProviderSource>, selectedItem: TextToSpeechProviderSource, isPremium: Boolean)

    @OneExecution
    fun openTextToSpeechStyleSettings(textToSpeechStyle: TextToSpeechStyle)

    @OneExecution
    fun showForkPremiumRequired(forkPremiumFeature: ForkPremiumFeatureData)

    /**
     * AddToEndSingle keeps only the latest updateList queued, so a reattached view redraws once.
     */
    @AddToEndSingle
    fun updateList()
}
