package com.dalsaLix.storage.domain.model.translation

/** A translated text and the language the source was detected as. */
data class Translation(
    val translation: String,
    val language: String,
)
