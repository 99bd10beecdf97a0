/*
 * Text-to-speech provider choices, with NONE as the default, and their display titles.
 */
package com.dalsaLix.storage.domain.model.tts

import com.dalsaLix.storage.R
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager

enum class TextToSpeechProviderSource : IDefaultProvider {
    NONE,
    BUILT_IN,
    OPEN_AI;

    /**
     * The getter returns NONE whatever entry it is called on.
     */
    override val default: TextToSpeechProviderSource get() = NONE

    /**
     * NONE returns a fixed literal, and the other entries read localized string resources.
     */
    fun getTitle(resourceManager: ResourceManager): String = when (this) {
        NONE -> "NONE"
        BUILT_IN -> resourceManager.getString(R.string.text_to_voice_default_provider)
        OPEN_AI -> resourceManager.getString(R.string.text_to_voice_openai_provider)
    }
}
