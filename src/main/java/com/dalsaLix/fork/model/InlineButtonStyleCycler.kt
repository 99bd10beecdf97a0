package com.dalsaLix.fork.model

import android.text.Spanned
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.iv.RichInlineButtonSpan

/** A long press on an inline button in the field gives it the next of the button looks. */
object InlineButtonStyleCycler {

    private const val STYLES_COUNT = 3

    fun cycle(widget: EditTextCaption, span: RichInlineButtonSpan, start: Int, end: Int, accountSlot: Int) {
        val editable = widget.text ?: return
        editable.removeSpan(span)
        editable.setSpan(RichInlineButtonSpan(span.url, (span.style + 1) % STYLES_COUNT), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        widget.delegate?.onSpansChanged()
    }
}
