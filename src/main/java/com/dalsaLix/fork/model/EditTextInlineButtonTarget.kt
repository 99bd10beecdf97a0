package com.dalsaLix.fork.model

import android.text.Spanned
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.iv.RichInlineButtonEditor
import org.telegram.ui.iv.RichInlineButtonSpan

/**
 * The inline button that the editor works on in a message being composed: the text between start
 * and end, with its span when the button exists already.
 */
class EditTextInlineButtonTarget(
    private val field: EditTextCaption,
    private val start: Int,
    private val end: Int,
    private val span: RichInlineButtonSpan?,
    val account: Int,
    val resourcesProvider: Theme.ResourcesProvider?,
) : RichInlineButtonEditor.Target {

    override fun getButtonText(): CharSequence = field.text?.subSequence(start, end) ?: ""

    override fun getButtonUrl(): String? = span?.url

    /** Replaces the range with the text and makes it a button to the url, keeping its style. */
    override fun apply(text: CharSequence, url: String) {
        val editable = field.text ?: return
        span?.let(editable::removeSpan)
        editable.replace(start, end, text)
        editable.setSpan(RichInlineButtonSpan(url, span?.style ?: 0), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        field.delegate?.onSpansChanged()
    }

    override fun remove() {
        span?.let { field.text?.removeSpan(it) }
        field.delegate?.onSpansChanged()
    }
}
