/*
 * Holds the language code strings decoded from a response through kotlinx.serialization.
 */
package com.dalsaLix.storage.data.network.model.response.translate

import kotlinx.serialization.Serializable

@Serializable
class TranslationLanguagesResponse(
    val languageCodes: List<String>
)
