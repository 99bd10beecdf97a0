package com.dalsaLix.fork.model

import android.text.Spanned
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.iv.RichInlineButtonSpan

/** Gives an inline button in the input field the next of its styles, keeping its link. */
object InlineButtonStyleCycler {

    fun cycle(widget: EditTextCaption, span: RichInlineButtonSpan, start: Int, end: Int, accountSlot: Int) {
        val editable = widget.text ?: return
        editable.removeSpan(span)
        editable.setSpan(
            RichInlineButtonSpan(span.url, (span.style + 1) % RichInlineButtonSpan.STYLES_COUNT),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
}
