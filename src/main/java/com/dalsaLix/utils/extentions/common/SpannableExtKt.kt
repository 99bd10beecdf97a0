/*
 * These helpers attach a CharacterStyle with exclusive-exclusive bounds, so text inserted at
 * either edge of the styled range does not take on the style.
 */
package com.dalsaLix.utils.extentions.common

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle

fun SpannableStringBuilder.append(text: CharSequence, span: CharacterStyle): SpannableStringBuilder {
    val start = length
    append(text)
    setSpan(span, start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

fun Spannable.setSpan(
    span: CharacterStyle,
    start: Int = 0,
    end: Int = length,
) = setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
