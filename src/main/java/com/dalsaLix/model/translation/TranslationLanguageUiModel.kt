package com.dalsaLix.model.translation

/** A translation language as the pickers list it; a null [languageCode] stands for the app's language. */
data class TranslationLanguageUiModel(
    val languageCode: String?,
    val displayLanguage: String
)
