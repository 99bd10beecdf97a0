/*
 * A TextView that indents only the first line of its text by firstLineIndentPx, rewrapping every
 * setText value with a leading-margin span.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.widget.TextView

class FirstLineIndentTextView(context: Context) : TextView(context) {
    var firstLineIndentPx: Int = 0
        set(value) {
            // Reapplying the current text rebuilds the span for the new indent.
            if (field == value) return

            field = value
            setText(text)
        }

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text.withFirstLineIndent(), type)
    }

    private fun CharSequence?.withFirstLineIndent(): CharSequence? {
        if (isNullOrEmpty()) return this

        val spanned = this as? Spanned
        val existingSpans = spanned
            ?.getSpans(0, length, FirstLineIndentSpan::class.java)
            .orEmpty()
        // With no indent and no earlier span, the text is returned as is.
        if (firstLineIndentPx <= 0 && existingSpans.isEmpty()) return this

        return SpannableString(this).apply {
            // Old indent spans are removed first, so re-setting the text never stacks indents.
            existingSpans.forEach { removeSpan(it) }
            if (firstLineIndentPx > 0) {
                val rawFirstLineEnd = this@withFirstLineIndent.indexOf('\n')
                // The span runs through the first newline, so for ab, a newline, then cd, the end
                // is 3; without a newline it covers the whole text.
                val firstLineEnd = if (rawFirstLineEnd < 0) length else rawFirstLineEnd + 1
                setSpan(
                    FirstLineIndentSpan(firstLineIndentPx),
                    0,
                    firstLineEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    private class FirstLineIndentSpan(firstLineIndent: Int) :
        LeadingMarginSpan.Standard(firstLineIndent, 0)
}
