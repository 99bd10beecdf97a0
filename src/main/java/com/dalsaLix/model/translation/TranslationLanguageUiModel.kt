package com.dalsaLix.model.translation

/** A language as a chooser lists it; a null code stands for the app's language. */
data class TranslationLanguageUiModel(
    val languageCode: String?,
    val displayLanguage: String,
) {
    val title: String get() = displayLanguage
}
