/*
 * Builds an alert whose content view is an inflated layout showing a looping animation or a static
 * image, a title, a link-aware description and one action button. The constructor fills those
 * views from its arguments. The two companion newInstance overloads pass the constructor's result
 * to createDialog, which creates the AlertDialog and wires the button to dismiss it and then run
 * the optional callback. The binding is shared by init and createDialog and is cleared on
 * dismissal.
 */
package com.dalsaLix.ui.dialog

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.utils.dialogs.setBottomGravity
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setImageColor
import org.telegram.messenger.databinding.ForkFullscreenContentAlertBinding
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme

class FullscreenContentDialog(
    context: Context,
    animationRes: Int?,
    @DrawableRes imageRes: Int?,
    @ColorInt imageColor: Int,
    title: CharSequence,
    description: SpannableStringBuilder,
    gravity: Int,
    buttonText: CharSequence,
) : AlertDialog.Builder(context) {

    /**
     * Nullable so the dismiss listener can drop it; it must stay above init because initializers
     * and init blocks run in source order, and init reads it with !!.
     */
    private var binding: ForkFullscreenContentAlertBinding? =
        ForkFullscreenContentAlertBinding.inflate(LayoutInflater.from(context))

    init {
        setView(binding!!.root)
        binding!!.apply {
            val imageAlertResult = imageAlertResult
            // An animation resource wins over imageRes; when both are null the image view keeps
            // whatever the layout gives it.
            if (animationRes != null) {
                imageAlertResult.setAutoRepeat(true)
                imageAlertResult.setAnimation(animationRes, 150, 150)
                imageAlertResult.playAnimation()
            } else if (imageRes != null) {
                imageAlertResult.setImageResource(imageRes)
                // -1 means keep the drawable's own colours; the animation overload always passes
                // exactly -1.
                if (imageColor != -1) {
                    imageAlertResult.setImageColor(imageColor)
                }
            }

            textAlertDescription.apply {
                text = description
                // Lets clickable spans inside the spannable description respond to taps; without
                // it links render but do nothing.
                movementMethod = LinkMovementMethod.getInstance()
                setGravity(gravity)
            }
            textAlertTitle.text = title
            buttonAction.text = buttonText
            textAlertTitle.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText))
            textAlertDescription.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2))
        }

        // Releases the inflated views once the dialog closes, so any later access to binding has
        // to go through safe calls.
        setOnDismissListener { binding = null }
    }

    companion object {
        /**
         * Image overload: copies the plain description into a SpannableStringBuilder and passes a
         * null animation, so the static image branch runs.
         */
        @Suppress("LongParameterList")
        fun newInstance(
            context: Context,
            @DrawableRes imageRes: Int,
            @ColorInt imageColor: Int,
            title: CharSequence,
            description: CharSequence,
            @GravityInt gravity: Int,
            buttonText: CharSequence,
            callback: Callback?,
        ) = createDialog(
            FullscreenContentDialog(
                context,
                null,
                imageRes,
                imageColor,
                title,
                SpannableStringBuilder(description),
                gravity,
                buttonText
            ),
            callback
        )

        /**
         * Animation overload: passes a null image and -1 colour, so only the animation branch is
         * used.
         */
        @Suppress("LongParameterList")
        fun newInstance(
            context: Context,
            animationRes: Int,
            title: CharSequence,
            description: SpannableStringBuilder,
            @GravityInt gravity: Int,
            buttonText: CharSequence,
            callback: Callback?,
        ) = createDialog(
            FullscreenContentDialog(
                context, animationRes, null, -1, title, description, gravity, buttonText
            ),
            callback
        )

        /**
         * The AlertDialog is created before the button is wired because the click handler must
         * dismiss that exact instance; it is returned unshown.
         */
        private fun createDialog(dialog: FullscreenContentDialog, callback: Callback?): AlertDialog {
            val alertDialog = dialog.create()
            alertDialog.setBottomGravity()

            dialog.binding?.buttonAction?.safeThrottledClick {
                // Dismissing first fires the listener that nulls binding, and only then does the
                // callback run.
                alertDialog.dismiss()
                callback?.invoke()
            }
            return alertDialog
        }
    }
}
