/*
 * A horizontal row with a title, which may carry a trailing "?" button span, a subtitle that hides
 * when empty, and a switch that a spinner replaces while loading. A tap anywhere on the row flips
 * the switch unless it is disabled or the spinner is showing. User changes reach the
 * checked-changed callback, while setChecked blocks it with a flag. The raw title and the info
 * callback are kept in fields so updateTitle can rebuild the spanned title whenever either of them
 * or the colors change. That rebuild also records the span that getInfoAnchorTranslationX
 * measures.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.text.Spanned
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.utils.extentions.common.addButtonSpan
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.singleLine

import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ButtonSpan
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RadialProgressView
import org.telegram.ui.Components.Switch

class StableConnectionToggleView(context: Context) : LinearLayout(context) {

    private val titleView = ButtonSpan.TextViewButtons(context, null)
    private val subtitleView = TextView(context)
    private val switchView = Switch(context)
    private val progressView = RadialProgressView(context)

    /**
     * Holds the title without the "?" span. Each rebuild starts from this text, so repeated calls
     * never stack several "?" buttons.
     */
    private var titleText: CharSequence = ""
    /**
     * Holds the ButtonSpan found by the last updateTitle. It is null when there is no info
     * callback or no ButtonSpan ends up in the title.
     */
    private var infoButtonSpan: ButtonSpan? = null
    private var shouldSuppressCheckedCallbacks = false
    private var onCheckedChangedCallback: Callbacks.Callback1<Boolean>? = null
    private var onInfoClickCallback: Callbacks.Callback? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setOnClickListener {
            // The progress view is VISIBLE only after setLoading(true), and taps are ignored then.
            // This path runs with the suppress flag false, so the callback fires.
            if (switchView.isEnabled && progressView.visibility != VISIBLE) {
                switchView.setChecked(!switchView.isChecked, true)
            }
        }

        val textContainer = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        // Width 0 with weight 1 lets the text column take all width left over after the 37dp
        // switch container.
        addView(textContainer, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f))

        val titleContainer = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        textContainer.addView(
            titleContainer,
            LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT)
        )

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        titleView.singleLine()
        titleContainer.addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT))

        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        textContainer.addView(
            subtitleView,
            LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT).apply {
                topMargin = dpToPx(2)
            }
        )

        val switchContainer = FrameLayout(context)
        // The switch and the spinner share this container, so the spinner appears in the switch's
        // place.
        addView(switchContainer, LayoutHelper.createLinear(37, 20))

        switchView.setColors(
            Theme.key_switchTrack,
            Theme.key_switchTrackChecked,
            Theme.key_windowBackgroundWhite,
            Theme.key_windowBackgroundWhite
        )
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (!shouldSuppressCheckedCallbacks) {
                onCheckedChangedCallback?.invoke(isChecked)
            }
        }
        switchContainer.addView(switchView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER))

        progressView.setSize(dpToPx(20))
        // The spinner stays hidden until setLoading(true).
        progressView.gone()
        switchContainer.addView(progressView, LayoutHelper.createFrame(20, 20, Gravity.CENTER))

        updateColors()
    }

    fun setTitle(text: CharSequence) {
        titleText = text
        updateTitle()
    }

    fun setSubtitle(subtitle: CharSequence?) {
        subtitleView.text = subtitle
        // Both null and "" hide the subtitle, so the text column collapses to the title alone.
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) GONE else VISIBLE
    }

    // Programmatic changes don't notify the checked-changed callback
    fun setChecked(checked: Boolean, animated: Boolean) {
        // The flag is cleared only after switchView.setChecked returns, so only listener calls
        // made during that call are dropped.
        shouldSuppressCheckedCallbacks = true
        switchView.setChecked(checked, animated)
        shouldSuppressCheckedCallbacks = false
    }

    fun setOnCheckedChangedAction(action: Callbacks.Callback1<Boolean>?) {
        onCheckedChangedCallback = action
    }

    fun setOnInfoClickAction(action: Callbacks.Callback?) {
        onInfoClickCallback = action
        // Rebuilding at once adds or removes the "?" button, and passing null removes it.
        updateTitle()
    }

    fun getInfoAnchorView(): View = titleView

    fun getInfoAnchorTranslationX(): Int {
        // Each early return falls back to the title's horizontal center. That happens when there
        // is no layout yet, the text is not Spanned, no span is recorded, or the span is no longer
        // in the laid-out text.
        val layout = titleView.layout ?: return titleView.width / 2
        val text = layout.text as? Spanned ?: return titleView.width / 2
        val span = infoButtonSpan ?: return titleView.width / 2
        val spanStart = text.getSpanStart(span)
        if (spanStart < 0) return titleView.width / 2
        // The result is the x offset from the title view's left edge to the span's middle. For
        // example, a span start at 120px with padding 0 and span.size 40 gives 120 + 0 + 20 = 140.
        return (layout.getPrimaryHorizontal(spanStart) + titleView.paddingLeft + span.size / 2f).toInt()
    }

    fun setLoading(isLoading: Boolean) {
        // Both views take the same flag, so the spinner is VISIBLE exactly when isLoading is true
        // and GONE otherwise.
        switchView.invisible(isLoading)
        progressView.visibility = if (isLoading) VISIBLE else GONE
    }

    fun updateColors() {
        titleView.setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
        subtitleView.setTextColor(Theme.key_windowBackgroundWhiteGrayText6.toThemedColor())
        progressView.setProgressColor(Theme.key_switchTrackChecked.toThemedColor())
        // Colors end with updateTitle, so the spanned title is recreated after the new text color
        // is set.
        updateTitle()
    }

    private fun updateTitle() {
        // With an info callback, addButtonSpan builds a "?" button bound to that callback. Without
        // one, the plain titleText is used.
        val titleValue = onInfoClickCallback
            ?.let { titleText.addButtonSpan("?", it, null) }
            ?: titleText
        titleView.text = titleValue
        // If several ButtonSpans exist, for example when titleText already contained one, the last
        // one is kept.
        infoButtonSpan = (titleValue as? Spanned)
            ?.getSpans(0, titleValue.length, ButtonSpan::class.java)
            ?.lastOrNull()
    }
}
