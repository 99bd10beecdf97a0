/*
 * Holds the content for a dialog with an animated icon, styled description text and one or two
 * buttons. When no color is passed, the description color is read from the current theme at the
 * moment the model is built, not when it is shown.
 */
package com.dalsaLix.model.dialog

import android.text.SpannableStringBuilder
import com.dalsaLix.fork.extensions.toThemedColor
import org.telegram.ui.ActionBar.Theme

data class AnimatedSpannableDialogModel(
    val animatedIcon: Int,
    val title: CharSequence,
    val description: SpannableStringBuilder,
    val buttonText: CharSequence,
    val negativeButtonText: CharSequence? = null,
    val isCloseIconVisible: Boolean = false,
    val descriptionTextColor: Int = Theme.key_windowBackgroundWhiteGrayText.toThemedColor()
) {
    /**
     * Takes a plain String description and wraps it in a new SpannableStringBuilder; the
     * description color always uses the theme default, as this constructor offers no color
     * parameter.
     */
    constructor(
        animatedIcon: Int,
        title: CharSequence,
        description: String,
        buttonText: CharSequence,
        negativeButtonText: CharSequence? = null,
        isCloseIconVisible: Boolean = false
    ) : this(
        animatedIcon = animatedIcon,
        title = title,
        description = SpannableStringBuilder(description),
        buttonText = buttonText,
        negativeButtonText = negativeButtonText,
        isCloseIconVisible = isCloseIconVisible
    )
}
