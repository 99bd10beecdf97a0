package com.dalsaLix.fork.model

import android.text.Spanned
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.iv.RichInlineButtonEditor
import org.telegram.ui.iv.RichInlineButtonSpan

/**
 * The inline button that the button editor works on: [span] over [start]..[end] of the field's
 * text, or a new button over that range when [span] is null.
 */
class EditTextInlineButtonTarget(
    private val field: EditTextCaption,
    private val start: Int,
    private val end: Int,
    private val span: RichInlineButtonSpan?,
    private val accountSlot: Int,
    private val resourcesProvider: Theme.ResourcesProvider?,
) : RichInlineButtonEditor.Target {

    override fun getButtonText(): CharSequence = field.text?.subSequence(start, end) ?: ""

    override fun getButtonUrl(): String? = span?.url

    override fun apply(text: CharSequence, url: String) {
        val editable = field.text ?: return
        span?.let { editable.removeSpan(it) }
        editable.replace(start, end, text)
        editable.setSpan(RichInlineButtonSpan(url, span?.style ?: 0), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun remove() {
        span?.let { field.text?.removeSpan(it) }
    }
}
