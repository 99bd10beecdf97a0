package com.dalsaLix.storage.data.network.model.request.google

import kotlinx.serialization.Serializable

/** A voice message (base64 of its file) to transcribe in [language]. */
@Serializable
data class VoiceToTextRequest(
    val audio: String,
    val language: String,
)

/** A photo as base64 JPEG. */
@Serializable
data class ImageRecognitionRequest(
    val image: String,
)
