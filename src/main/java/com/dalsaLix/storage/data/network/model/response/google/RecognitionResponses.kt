package com.dalsaLix.storage.data.network.model.response.google

import kotlinx.serialization.Serializable

@Serializable
data class VoiceToTextResponse(val text: String)

@Serializable
data class ImageToTextResponse(val foundText: String)

@Serializable
data class ImageToObjectsResponse(val recognizedObjects: List<RecognizedObjectResponse>)

/** A thing seen in a photo, with the recogniser's confidence from 0 to 1. */
@Serializable
data class RecognizedObjectResponse(
    val recognizedObject: String,
    val score: Double,
)
