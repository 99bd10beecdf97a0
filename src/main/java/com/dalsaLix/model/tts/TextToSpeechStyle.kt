package com.dalsaLix.model.tts

/** The two choices of the speech settings: the voice, and the vibe (how it speaks). */
enum class TextToSpeechStyle {
    VOICE,
    VIBE,
}
