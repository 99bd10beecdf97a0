package com.dalsaLix.fork.model

import android.text.Spanned
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.iv.RichInlineButtonSpan

/** Moves an inline button of a message being composed on to its next look. */
object InlineButtonStyleCycler {

    fun cycle(widget: EditTextCaption, span: RichInlineButtonSpan, start: Int, end: Int, account: Int) {
        val editable = widget.text ?: return
        editable.removeSpan(span)
        val style = (span.style + 1) % RichInlineButtonSpan.STYLES_COUNT
        editable.setSpan(RichInlineButtonSpan(span.url, style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        widget.delegate?.onSpansChanged()
    }
}
