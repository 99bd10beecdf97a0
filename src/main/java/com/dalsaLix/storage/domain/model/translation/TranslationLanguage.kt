package com.dalsaLix.storage.domain.model.translation

/** A language the translator serves, by its code ("en", "de" ...). */
data class TranslationLanguage(val code: String)
