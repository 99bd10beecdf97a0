/*
 * Serializable response model carrying one voice's type, its name and whether it is current.
 */
package com.dalsaLix.storage.data.network.model.response.tts

import kotlinx.serialization.Serializable

@Serializable
class TTSVoiceResponse(
    val type: String,
    val name: String,
    val isCurrent: Boolean
)
