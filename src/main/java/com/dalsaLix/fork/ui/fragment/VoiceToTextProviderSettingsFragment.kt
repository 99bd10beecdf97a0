package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.recognition.RecognitionSettings
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.RadioCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R

/**
 * Who turns voice messages into text: the messenger's own transcription or the app's.
 */
class VoiceToTextProviderSettingsFragment : BaseAccountSettingsFragment() {

    private lateinit var settings: RecognitionSettings

    override fun getActionBarTitle(): String = telegramString(R.string.PremiumPreviewVoiceToText)

    override fun readSettings() {
        settings = forkController.recognitionManager.settings
    }

    override fun saveSettings() {
        forkController.recognitionManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items += HeaderCellItem(telegramString(R.string.PremiumPreviewVoiceToText))
        items += RadioCellItem(
            text = telegramString(R.string.TelegramPremium),
            isChecked = !settings.shouldUseForkVoiceToText,
            onClickAction = Callback1 {
                settings = settings.setShouldUseForkVoiceToText(false)
                listView.updateItems()
            },
        )
        items += RadioCellItem(
            text = forkString(R.string.fork_premium_voice_to_text_title),
            isChecked = settings.shouldUseForkVoiceToText,
            onClickAction = Callback1 {
                settings = settings.setShouldUseForkVoiceToText(true)
                listView.updateItems()
            },
        )
        items += TextInfoPrivacyCellItem(
            LocaleController.formatString(R.string.fork_premium_voice_to_text_description, ForkPremiumHelper.voiceToTextLimitMinutes)
        )
    }
}
