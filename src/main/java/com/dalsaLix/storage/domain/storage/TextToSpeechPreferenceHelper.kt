package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource

/**
 * Text-to-speech voices and vibes, kept in shared preferences.
 */
interface TextToSpeechPreferenceHelper : BasePreferenceHelper {
    var isFeatureEnabled: Boolean

    var provider: TextToSpeechProviderSource

    var voices: List<TTSVoice>

    var vibes: List<TTSVibe>

    var lastVoicesUpdateTime: Long

    var lastVibesUpdateTime: Long
}
