package com.dalsaLix.storage.data.network.model.request.tts

import kotlinx.serialization.Serializable

/** A text to speak, in the given audio format ("opus" unless asked otherwise). */
@Serializable
data class TTSSpeechRequest(
    val text: String,
    val format: String,
)

@Serializable
data class TTSVoiceSelectorRequest(val type: String)

@Serializable
data class TTSVibeSelectorRequest(val type: String)

@Serializable
data class TTSVoiceExampleRequest(val type: String)

@Serializable
data class TTSVibeExampleRequest(val type: String)
