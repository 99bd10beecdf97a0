package com.dalsaLix.model.tts

import com.dalsaLix.fork.extensions.forkString
import org.telegram.messenger.R

/** The two choices of the speech settings: the voice, and the vibe (how it speaks). */
enum class TextToSpeechStyle(private val titleResId: Int, private val headerResId: Int, private val hintResId: Int) {
    VOICE(R.string.text_to_voice_settings_voice, R.string.text_to_voice_style_voice_header, R.string.text_to_voice_settings_voice_hint),
    VIBE(R.string.text_to_voice_settings_vibe, R.string.text_to_voice_style_vibe_header, R.string.text_to_voice_settings_vibe_hint);

    /** The style screen's title, its list header and the hint under the list. */
    val titleText: String get() = forkString(titleResId)
    val settingsHeaderText: String get() = forkString(headerResId)
    val hintText: String get() = forkString(hintResId)
}
