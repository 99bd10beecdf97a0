/*
 * Shows a bottom sheet that asks for one line of text. It has an optional Lottie animation, a bold
 * title, optional info text, an outlined single-line field prefilled with initialText, and an
 * action button. Tapping the button passes the current text to textCallback. If it returns true,
 * the keyboard is hidden and the sheet is dismissed. If it returns false, the field is marked with
 * an error and shaken, and the sheet stays open. The error clears on the next edit. makeFocusable
 * is a separate entry point that enables the field, makes the sheet focusable and raises the
 * keyboard.
 */
package com.dalsaLix.fork.ui.dialog

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.leftGravityRTL
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.showKeyboard
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.EditTextBoldCursor
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.OutlineTextContainerView
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

open class InputBottomSheet(
    context: Context,
    private val animationResId: Int? = null,
    private val titleText: String,
    private val infoText: String? = null,
    initialText: String? = null,
    private val hintText: String? = null,
    private val buttonText: String,
    provider: Theme.ResourcesProvider? = null,
    textCallback: Callbacks.ReturnableCallback1<String, Boolean>
) : BottomSheet(context, true, provider) {

    /**
     * Internal, so other code in the module can read or change the field. The three views are
     * lazy: init first touches editText, and the container and button are built where init first
     * reads them.
     */
    internal val editText by unsafeLazy { initEditText() }
    private val editTextContainer by unsafeLazy { initEditTextContainer() }
    private val button by unsafeLazy { initButton() }

    /**
     * Waits 200 ms when animated, otherwise 0. It then enables the field, makes it clickable and
     * makes the sheet focusable. The keyboard request goes through a nested runOnUI call so it
     * comes after those steps.
     */
    fun makeFocusable(animated: Boolean) {
        runOnUI(if (animated) 200L else 0L) {
            editText.isEnabled = true
            editText.isClickable = true
            setFocusable(true)
            runOnUI {
                editText.showKeyboard()
            }
        }
    }

    init {
        // The sheet adds no padding of its own. fillViewport stretches the column to at least the
        // visible height, and the ScrollView lets taller content scroll.
        smoothKeyboardAnimationEnabled = true
        setApplyBottomPadding(false)
        setApplyTopPadding(false)
        val linearScrollView = ScrollView(context).apply {
            isFillViewport = true
        }
        setCustomView(linearScrollView)

        val containerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setHorizontalPadding(17)
        }
        linearScrollView.addView(containerLayout, LayoutHelper.createScroll(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.LEFT))

        // Added only when a resource id is given. The animation is 120 by 120 inside a 160 slot
        // and starts playing at once.
        animationResId?.let {
            val imageView = RLottieImageView(context).apply {
                setAnimation(it, 120, 120)
                playAnimation()
            }
            containerLayout.addView(imageView, LayoutHelper.createLinear(160, 160, Gravity.CENTER_HORIZONTAL, 0, 14, 0, 0))
        }

        val messageTextView = TextView(context).apply {
            typeface = AndroidUtilities.bold()
            text = titleText
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            setTextColor(getThemedColor(Theme.key_dialogTextBlack))
        }
        containerLayout.addView(messageTextView, LayoutHelper.createLinear(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP, 0, 23, 0, 0))

        // Added only when infoText is non-null. Otherwise the field follows the title directly.
        infoText?.let {
            val messageInfoTextView = TextView(context).apply {
                text = it
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                setTextColor(getThemedColor(Theme.key_dialogTextGray3))
                gravity = Gravity.CENTER_HORIZONTAL
            }
            containerLayout.addView(messageInfoTextView, LayoutHelper.createLinear(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP, 13, 6, 13, 0))
        }

        // The text watcher is not attached yet because the container is built on the next line.
        // This setText therefore does not run the watcher, and animateSelection is called by hand
        // below with whether prefilled text exists.
        editText.setText(initialText.orEmpty())
        containerLayout.addView(editTextContainer, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.LEFT, 0, 20, 0, 0))
        editTextContainer.animateSelection(false, !editText.text.isNullOrEmpty())

        button.setOnClickListener {
            // A false result leaves the text as typed, shows the error outline and shakes the
            // field. The early return keeps the sheet open for another try.
            if (!textCallback(editText.text.toString())) {
                editTextContainer.animateError(1F)
                AndroidUtilities.shakeViewSpring(editTextContainer, -6F)
                return@setOnClickListener
            }
            // The keyboard is hidden before dismiss on the success path.
            AndroidUtilities.hideKeyboard(editText)
            dismiss()
        }
        containerLayout.addView(button, LayoutHelper.createLinear(MATCH_PARENT, 48, Gravity.TOP or Gravity.LEFT, 0, 16, 0, 16))
    }

    /**
     * Wraps editText with the outline and the hint label. On a focus change or any edit,
     * animateSelection runs again with the focus state and whether text is present. Each edit also
     * clears any error with animateError(0F).
     */
    private fun initEditTextContainer() = OutlineTextContainerView(context, resourcesProvider).apply {
        setForceForceUseCenter(true)
        setText(hintText.orEmpty())
        attachEditText(editText)
        addView(editText, LayoutHelper.createFrame(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            animateSelection(hasFocus, !editText.text.isNullOrEmpty())
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                animateError(0F)
                animateSelection(editText.isFocused, !editText.text.isNullOrEmpty())
            }
        })
    }

    /**
     * A borderless, single-line field with sentence capitalization and autocorrect. The cursor
     * uses the same themed color as the text, and gravity follows RTL layout through
     * leftGravityRTL.
     */
    private fun initEditText() = EditTextBoldCursor(context).apply {
        background = null
        singleLine()
        setPadding(14.dpToPx(), 15.dpToPx(), 14.dpToPx(), 15.dpToPx())
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        gravity = leftGravityRTL()
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        imeOptions = EditorInfo.IME_ACTION_DONE
        setCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        setCursorSize(20.dpToPx())
        setCursorWidth(1.5F)
    }

    /**
     * A rounded button showing buttonText. Its click handler is attached in init, after
     * textCallback is available.
     */
    private fun initButton() = ButtonWithCounterView(context, resourcesProvider).setRound().apply {

        setText(buttonText, false)
    }
}
