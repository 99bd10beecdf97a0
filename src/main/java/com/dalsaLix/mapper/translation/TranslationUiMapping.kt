package com.dalsaLix.mapper.translation

import com.dalsaLix.model.translation.TranslationLanguageUiModel
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage
import java.util.Locale

/** The language named in [currentLanguage], the app's language, with its first letter capitalised. */
fun TranslationLanguage.mapToUI(currentLanguage: String): TranslationLanguageUiModel {
    val locale = Locale(currentLanguage)
    return TranslationLanguageUiModel(
        languageCode = code,
        displayLanguage = Locale(code).getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) },
    )
}
