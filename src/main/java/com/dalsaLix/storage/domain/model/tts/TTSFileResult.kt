/*
 * Pairs a file with a flag saying whether it was cached.
 */
package com.dalsaLix.storage.domain.model.tts

import java.io.File

data class TTSFileResult(
    val file: File,
    val isCached: Boolean,
)
