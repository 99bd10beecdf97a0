package com.dalsaLix.utils.export

import org.telegram.ui.Components.AvatarDrawable

/**
 * Avatar colour classes and initials for chat history export.
 */
internal object ChatHistoryAvatarColor {

    // Maps the avatar colour index to a 1-based CSS class index (1..8).
    fun cssClassIndexFor(id: Long): Int =
        ((AvatarDrawable.getColorIndex(id).coerceAtLeast(0) % 8) + 1)

    /**
     * Splits on spaces / tabs / newlines,
     * one word → first char, two+ words → first char of first two words,
     * then uppercased. The first letter/digit of a word is preferred.
     */
    fun initialsFor(displayName: String): String {
        val trimmed = displayName.trim()
        if (trimmed.isEmpty()) return "?"
        // Only space, tab and newline separate words; the filter drops the empty pieces that
        // repeated separators leave, so "Ada  Lovelace" still yields two parts.
        val parts = trimmed.split(' ', '\t', '\n').filter { it.isNotEmpty() }
        val prefix = when {
            parts.isEmpty() -> "?"
            parts.size == 1 -> parts[0].firstNonEmojiChar().toString()
            else -> buildString {
                // Only the first two words count: "(ann) lee smith" gives "al", then "AL".
                append(parts[0].firstNonEmojiChar())
                append(parts[1].firstNonEmojiChar())
            }
        }
        return prefix.uppercase()
    }

    private fun String.firstNonEmojiChar(): Char =
        firstOrNull { it.isLetterOrDigit() } ?: firstOrNull() ?: '?'
}
