/*
 * String and CharSequence helpers for number display, trimming, span decoration and markup
 * cleanup. The span helpers copy the receiver into a new SpannableStringBuilder and append a
 * marker, either an image, a button or a labelled span. The cleanup helpers strip anchor tags,
 * emoji ranges and URL-like text using regexes or emoji parsing.
 */
package com.dalsaLix.utils.extentions.common

import android.text.Spannable
import android.text.SpannableStringBuilder
import androidx.annotation.ColorInt
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.utils.formatter.DateFormatter
import org.telegram.messenger.Emoji
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ChatEditActivity
import org.telegram.ui.Components.ButtonSpan
import org.telegram.ui.Components.ColoredImageSpan
import org.telegram.ui.FilterCreateActivity
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

fun String.parseISODate(): Long {
    return DateFormatter.parse(DateFormatter.DateType.ISO, this).time
}

/**
 * Example with '.': "1.500" becomes "1.5", and "2.000" becomes "2." and then "2". A string without
 * the separator, such as "100", keeps its zeros.
 */
fun String.stripZeros(decimalSeparator: Char): String {
    return if (this.contains(decimalSeparator)) {
        this.trimEnd('0')
            .let { if (it.last() == decimalSeparator) it.dropLast(1) else it }
    } else {
        this
    }
}

/**
 * The result keeps maxLength characters from each end, for example "abcdefgh" with 2 becomes
 * "ab...gh", so its length is 2*maxLength+3.
 */
fun String.shortened(maxLength: Int): String {
    if (this.length <= maxLength) return this
    val start = this.substring(0, maxLength)
    val end = this.substring(this.length - maxLength, this.length)
    return "$start...$end"
}

/**
 * Truncated output is built through a string template, so it is a plain String without spans and
 * is maxLength+3 characters long.
 */
fun CharSequence.ellipsize(maxLength: Int): CharSequence {
    return if (this.length > maxLength) {
        "${this.subSequence(0, maxLength)}..."
    } else {
        this
    }
}

fun CharSequence.toSingleLine(): CharSequence {
    // Because \s also matches newlines, "a \n\n b" collapses to "a b".
    return this.replace(Regex("\\s*\\n\\s*"), " ")
}

fun String.capitalizeOnlyFirstSymbol(): String {
    return lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * The single placeholder character carries the image span, and four spaces separate the icon from
 * the receiver text.
 */
fun CharSequence.addLockSpannable(imageRes: Int) = SpannableStringBuilder("l").apply {
    setSpan(
        ColoredImageSpan(imageRes),
        0,
        1,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
}.let { spannable ->
    val space = " ".repeat(4)
    SpannableStringBuilder(spannable).append(space).append(this@addLockSpannable)
}

fun String.addNewSpan(): CharSequence {
    return ChatEditActivity.applyNewSpan(this)
}

fun CharSequence.addSoonSpan(): CharSequence {
    val soon = forkString(R.string.fork_premium_feature_soon)
    return this.addSpan(soon, toThemedColor(Theme.key_premiumGradient1))
}

fun CharSequence.addButtonSpan(
    buttonText: CharSequence,
    onClickAction: Callback,
    resources: Theme.ResourcesProvider?
): CharSequence = SpannableStringBuilder(this)
    .append(" ")
    .append(ButtonSpan.make(buttonText, onClickAction::invoke, resources))

fun CharSequence.addSpan(
    text: String,
    @ColorInt color: Int,
): CharSequence = SpannableStringBuilder(this).apply {
    append("  d")

    // The span covers only the final character of the appended two spaces plus one letter, from
    // lastIndex to length, with flags 0.
    setSpan(
        FilterCreateActivity.NewSpan(false).also { span ->
            span.setColor(color)
            span.setText(text)
        },
        lastIndex,
        length,
        0,
    )
}

fun String.withForkPrefix(): String {
    return "iMe_$this"
}

fun removeLinkTags(text: String?): String {
    // Only the tags are removed and the link text stays, while null or blank input yields an empty
    // string.
    if (text.isNullOrBlank()) return ""
    val withoutOpen = text.replace(Regex("(?i)<a\\b[^>]*>"), "")
    val withoutClose = withoutOpen.replace(Regex("(?i)</a>"), "")
    return withoutClose
}

fun String.removeEmptyAnchorTagsPreserveWhitespace(): String {
    val anchorEmptyRegex = Regex("<a\\b[^>]*>(\\s*)</a>", RegexOption.IGNORE_CASE)
    // Each empty anchor is replaced by its captured whitespace, so spacing between words survives.
    return anchorEmptyRegex.replace(this) { match -> match.groupValues[1] }
}

fun String.removeEmojis(): String {
    val emojiRanges = Emoji.parseEmojis(this)
    if (emojiRanges.isEmpty()) return this

    val builder = StringBuilder(this)
    // Ranges are deleted from the end backwards so the indices of earlier ranges stay valid.
    emojiRanges.asReversed().forEach { emojiRange ->
        builder.delete(emojiRange.start, emojiRange.end)
    }
    return builder.toString()
}

fun String.removeLinks(): String {
    // A simple regex for URLs
    val urlRegex = Regex("(https?://|www\\.)\\S+|\\b([a-zA-Z0-9.-]+)\\.(com|net|org|ru|info|biz|io|co|me|su|ua|by|kz|md|am|uz|kg|az|[a-z]{2,6})(/\\S*)?\\b")
    return urlRegex.replace(this, "")
}
