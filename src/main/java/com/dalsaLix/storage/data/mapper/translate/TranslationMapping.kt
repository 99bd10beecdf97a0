/*
 * Turns raw JSON arrays from translation responses into Translation domain objects, and turns the
 * language list response into TranslationLanguage values. The three array mappers differ only in
 * where the text and the detected language sit. The last two fall back to the caller's preset
 * source language when no language entry is present.
 */
package com.dalsaLix.storage.data.mapper.translate

import com.dalsaLix.storage.data.network.model.response.translate.TranslationLanguagesResponse
import com.dalsaLix.storage.domain.model.translation.Translation
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Joins the first string of every segment in this[0], skipping segments whose first element is
 * missing or null. For example, [[["Hola"],[" mundo"]],null,"es"] gives "Hola mundo" with language
 * "es". Index 2 has no fallback, so a missing entry throws.
 */
fun JsonArray.mapFallbackTranslationToDomain(): Translation {
  val translation = this[0].jsonArray.mapNotNull {
    it.jsonArray.getOrNull(0)?.jsonPrimitive?.contentOrNull
  }.joinToString(separator = "")
  val language = this[2].jsonPrimitive.content
  return Translation(
    translation = translation,
    language = language,
  )
}

fun JsonArray.mapHtmlTranslationToDomain(
  presetSourceLang: String,
): Translation {
  // The text is only the first string of the first array, or "" when it is absent or JSON null.
  val translation = this[0].jsonArray.getOrNull(0)?.jsonPrimitive?.contentOrNull ?: ""
  var language = presetSourceLang
  // When an element exists at index 1, its first entry replaces the preset language.
  getOrNull(1)?.let { language = it.jsonArray[0].jsonPrimitive.content }
  return Translation(
    translation = translation,
    language = language,
  )
}

fun JsonArray.mapTranslationToDomain(
  presetSourceLang: String,
): Translation {
  val translation = getOrNull(0)?.jsonPrimitive?.contentOrNull ?: ""
  var language = presetSourceLang
  // When an element exists at index 5, it replaces the preset language.
  getOrNull(5)?.let { language = it.jsonPrimitive.content }
  return Translation(
    translation = translation,
    language = language,
  )
}

/**
 * Codes that contain a hyphen are dropped, so "zh-CN" is removed and "en" is kept, in the original
 * order.
 */
fun TranslationLanguagesResponse.mapToDomain(): List<TranslationLanguage> = languageCodes
  .filterNot { "-" in it }
  .map { TranslationLanguage(it) }
