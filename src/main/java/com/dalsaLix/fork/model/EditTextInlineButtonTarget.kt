package com.dalsaLix.fork.model

import android.text.Spanned
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.iv.RichInlineButtonEditor
import org.telegram.ui.iv.RichInlineButtonSpan

/**
 * The inline button that the editor works on: [span] over start..end of the field's text, or a new
 * one over that range when [span] is null.
 */
class EditTextInlineButtonTarget(
    private val widget: EditTextCaption,
    private val start: Int,
    private val end: Int,
    private val span: RichInlineButtonSpan?,
    accountSlot: Int,
    resourcesProvider: Theme.ResourcesProvider?,
) : RichInlineButtonEditor.Target {

    override fun getButtonText(): CharSequence = widget.text?.subSequence(start, end) ?: ""

    override fun getButtonUrl(): String? = span?.url

    override fun apply(text: CharSequence, url: String) {
        val editable = widget.text ?: return
        span?.let { editable.removeSpan(it) }
        editable.replace(start, end, text)
        editable.setSpan(RichInlineButtonSpan(url, span?.style ?: 0), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        widget.delegate?.onSpansChanged()
    }

    override fun remove() {
        span?.let { widget.text?.removeSpan(it) }
        widget.delegate?.onSpansChanged()
    }
}
