/*
 * Serializable voice option entry that flags whether it is currently selected.
 */
package com.dalsaLix.storage.domain.model.tts

import kotlinx.serialization.Serializable

@Serializable
data class TTSVoice(
    val type: String,
    val name: String,
    val isCurrent: Boolean
)
