package com.dalsaLix.storage.domain.model.tts

/** Where the audio is fetched from. */
data class TTSVibeExample(val url: String)
