package com.solrivia.mobile.js

const val MAX_JS_TEMPLATE_HALF = 8_192

/**
 * Escapes backslashes, backticks and `${` so the string can be placed inside a JS template literal.
 */
fun String.escapeForJs(): String = this
  .replace("\\", "\\\\")
  .replace("`", "\\`")
  .replace("\${", "\\\${")

/**
 * Cuts the string (`null` as empty) to at most [maxChars] chars, then applies [escapeForJs].
 */
fun String?.asJsTemplateHalf(maxChars: Int = Int.MAX_VALUE): String =
  (this ?: "").takeWholeCodePoints(maxChars).escapeForJs()

/**
 * Truncates to at most [maxChars] chars, dropping one more if the cut would leave a lone high surrogate.
 */
private fun String.takeWholeCodePoints(maxChars: Int): String {
  if (length <= maxChars) return this
  var end = maxChars
  // For example, "a😀" with maxChars 2 becomes "a", since the cut would split the surrogate pair.
  if (end > 0 && this[end - 1].isHighSurrogate()) end -= 1
  return substring(0, end)
}

@JvmName("escapeForJsOf")
fun escapeForJs(value: String): String = value.escapeForJs()
