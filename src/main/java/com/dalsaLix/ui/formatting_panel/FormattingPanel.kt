/*
 * Base view for a vertical formatting panel attached to the chat input. Subclasses put buttons
 * into the shared `buttons` list, each tagged with a MessageFormattingType, and send taps to
 * onFormattingButtonClick. A tap either toggles a text-style span through the
 * TextFormattingManager or calls a specific EditTextCaption action, then refreshes colors.
 * isItemActive and updateEnabledState read the same manager and edit field so subclasses can
 * redraw each button. Inline-button spans are created and edited through RichInlineButtonEditor,
 * and navigation bar inset changes reach subclasses through onBottomInsetChanged.
 */
package com.dalsaLix.ui.formatting_panel

import android.content.Context
import android.text.Spanned
import android.view.View
import android.widget.LinearLayout
import com.dalsaLix.fork.enums.MessageFormattingType
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.manager.TextFormattingManager
import com.dalsaLix.fork.model.EditTextInlineButtonTarget
import com.dalsaLix.fork.model.InlineButtonStyleCycler
import com.dalsaLix.fork.model.settings.text_formatting.TextFormattingSettings
import com.dalsaLix.utils.extentions.common.setEnabledWithAlpha
import com.dalsaLix.utils.extentions.common.withAlpha
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.inset.InAppKeyboardInsetView
import org.telegram.ui.iv.RichInlineButtonEditor
import org.telegram.ui.iv.RichInlineButtonSpan

/**
 * Base properties, including inlineButtonClickListener, are initialised before a subclass init
 * block runs, so subclasses can call updateItems from their constructor.
 */
@Suppress("LeakingThis")
abstract class FormattingPanel(
    context: Context,
    protected val chatActivityEnterView: ChatActivityEnterView,
    protected val formattingManager: TextFormattingManager,
) : LinearLayout(context), InAppKeyboardInsetView {

    protected val buttonContentDefaultColorKey = Theme.key_chats_nameMessage_threeLines

    protected val buttonContentActiveColorKey = Theme.key_chat_messagePanelSend

    protected val buttonBackgroundPressedColorKey = Theme.key_listSelector
    protected val buttonBackgroundActiveColorKey = Theme.key_featuredStickers_addButton
    /**
     * Filled by subclasses; a view whose tag is not a MessageFormattingType is skipped by
     * updateEnabledState and ignored by onFormattingButtonClick.
     */
    protected val buttons = mutableListOf<View>()
    /**
     * Starts at 0, so a first inset of 0 is never forwarded to onBottomInsetChanged.
     */
    private var currentBottomInset: Int = 0

    init {
        orientation = VERTICAL
    }

    // A long press cycles the button style, a tap opens the button editor.
    private val inlineButtonClickListener = EditTextCaption.InlineButtonClickListener { widget, span, longClick ->
        val editable = widget.text ?: return@InlineButtonClickListener
        // getSpanStart and getSpanEnd return -1 for a span that is no longer in the text, so the
        // guard below drops detached or empty spans.
        val start = editable.getSpanStart(span)
        val end = editable.getSpanEnd(span)
        if (start < 0 || end <= start) return@InlineButtonClickListener
        if (longClick) {
            InlineButtonStyleCycler.cycle(widget, span, start, end, formattingManager.accountSlot)
            return@InlineButtonClickListener
        }
        // Opening the editor needs the hosting ChatActivity; without one the tap does nothing.
        val fragment: ChatActivity = chatActivityEnterView.parentFragment ?: return@InlineButtonClickListener
        RichInlineButtonEditor.show(
            ItemOptions.makeOptions(fragment, widget),
            fragment,
            context,
            widget.themeResourcesProvider,
            EditTextInlineButtonTarget(
                widget,
                start,
                end,
                span,
                formattingManager.accountSlot,
                widget.themeResourcesProvider,
            ),
        )
    }

    protected val editField: EditTextCaption?
        get() = chatActivityEnterView.editField

    protected val bottomInset: Int
        get() = currentBottomInset

    abstract fun updateItems()

    abstract fun updateColors()

    abstract fun updateButtonState(
        view: View,
        active: Boolean,
    )

    /**
     * A getter, so the 15% alpha tint of the themed icon color is recomputed on each read.
     */
    protected val buttonBackgroundDefaultColor: Int
        get() = Theme.key_glass_defaultIcon.toThemedColor().withAlpha(0.15f)

    fun setEnabledView(isEnabled: Boolean) {
        for (button in buttons) {
            button.setEnabledWithAlpha(isEnabled)
        }
    }

    /**
     * Equal values return early, so subclasses only hear about real changes.
     */
    override fun applyNavigationBarHeight(bottomInset: Int) {
        if (currentBottomInset == bottomInset) return
        currentBottomInset = bottomInset
        onBottomInsetChanged(bottomInset)
    }

    override fun applyInAppKeyboardAnimatedHeight(height: Float) {}

    protected open fun onBottomInsetChanged(bottomInset: Int) = Unit

    /**
     * Casts the manager's settings to TextFormattingSettings; the list depends on the account slot
     * and on whether this input allows rich formatting.
     */
    protected val enabledItems: List<MessageFormattingType>
        get() = (formattingManager.settings as TextFormattingSettings).getEnabledItems(
            formattingManager.accountSlot,
            chatActivityEnterView.isRichFormattingAllowed(),
        )

    protected fun onFormattingButtonClick(view: View) {
        val itemType = view.tag as? MessageFormattingType ?: return
        // Style-flag items only repaint after replaceSpans; they skip updateAllSpans below.
        if (itemType.hasTextStyleFlag) {
            formattingManager.replaceSpans(editField, view)
            updateColors()
            return
        }
        // Only CODE and QUOTE fall through to updateAllSpans; DATE, FORMULA, LINK and BUTTON
        // return without a refresh, and other types do nothing.
        when (itemType) {
            MessageFormattingType.CODE -> editField?.makeSelectedCode()
            MessageFormattingType.QUOTE -> editField?.toggleSelectedQuote()
            MessageFormattingType.DATE -> {
                editField?.makeSelectedDate()
                return
            }
            MessageFormattingType.FORMULA -> {
                editField?.makeSelectedFormula()
                return
            }
            MessageFormattingType.LINK -> {
                // The URL is prefilled only when the manager reports a single span; otherwise the
                // link editor starts empty.
                val url = if (!formattingManager.hasSingleSpan()) {
                    ""
                } else {
                    formattingManager.getFirstSpanUrl().orEmpty()
                }
                editField?.makeSelectedUrl(url, formattingManager)
                return
            }
            MessageFormattingType.BUTTON -> {
                showInlineButtonMenu(view)
                return
            }
            else -> return
        }
        formattingManager.updateAllSpans(editField)
        updateColors()
    }

    private fun showInlineButtonMenu(view: View) {
        val field = editField ?: return
        val fragment = chatActivityEnterView.parentFragment ?: return
        // A backward drag gives selectionStart greater than selectionEnd, hence minOf and maxOf
        // below.
        val start = field.selectionStart
        val end = field.selectionEnd
        // A caret or no selection (-1) returns with no menu.
        if (start < 0 || end < 0 || end == start) return
        // Passes null in the span slot, where the tap path passes the tapped span.
        val target = EditTextInlineButtonTarget(
            field,
            minOf(start, end),
            maxOf(start, end),
            null,
            formattingManager.accountSlot,
            field.themeResourcesProvider,
        )
        field.setInlineButtonContext(formattingManager.accountSlot, inlineButtonClickListener)
        RichInlineButtonEditor.show(
            ItemOptions.makeOptions(fragment, view),
            fragment,
            context,
            field.themeResourcesProvider,
            target,
        )
    }

    /**
     * QUOTE needs only a selection; MONO also needs no other style present; every other item needs
     * a selection with MONO absent. For example, a bold selection disables MONO but keeps BOLD
     * enabled.
     */
    protected fun updateEnabledState() {
        val hasSelection = chatActivityEnterView.selectionLength > 0
        val isMonoActive = formattingManager.hasTag(MessageFormattingType.MONO.textStyleFlag)
        val hasNonMonoFormattingStyles = formattingManager.hasNonMonoStyles()
        for (button in buttons) {
            val itemType = button.tag as? MessageFormattingType ?: continue
            val isEnabled = when (itemType) {
                MessageFormattingType.QUOTE -> hasSelection
                MessageFormattingType.MONO -> hasSelection && !hasNonMonoFormattingStyles
                else -> hasSelection && !isMonoActive
            }
            button.setEnabledWithAlpha(isEnabled)
        }
    }

    protected fun isItemActive(itemType: MessageFormattingType): Boolean =
        when {
            itemType.hasTextStyleFlag -> formattingManager.hasTag(itemType.textStyleFlag)
            // LINK counts as active only for a single span with a non-null URL.
            itemType == MessageFormattingType.LINK -> formattingManager.hasSingleSpan() &&
                formattingManager.getFirstSpanUrl() != null
            itemType == MessageFormattingType.QUOTE -> editField?.isSelectionQuoted() == true
            itemType == MessageFormattingType.BUTTON -> isSelectionButton()
            else -> false
        }

    /**
     * True when any RichInlineButtonSpan overlaps the normalised selection; a caret or no
     * selection gives false.
     */
    private fun isSelectionButton(): Boolean {
        val field = editField ?: return false
        val editable: Spanned = field.text ?: return false
        val start = minOf(field.selectionStart, field.selectionEnd)
        val end = maxOf(field.selectionStart, field.selectionEnd)
        if (start < 0 || end <= start) return false
        return editable.getSpans(start, end, RichInlineButtonSpan::class.java).isNotEmpty()
    }

    protected fun attachInlineButtonContext() {
        editField?.setInlineButtonContext(formattingManager.accountSlot, inlineButtonClickListener)
    }

}
