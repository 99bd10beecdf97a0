/*
 * Base for bottom sheets with an animated header and a list of icon sections under the text. It
 * forwards its arguments to CommonBottomSheetDialog with an Animation header of the given width,
 * and it supplies an empty vertical LinearLayout as the custom view. Subclasses then call
 * addSections to fill that layout.
 */
package com.dalsaLix.ui.common

import android.content.Context
import android.widget.LinearLayout
import androidx.annotation.RawRes
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.ui.custom.IconSectionView
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LayoutHelper.MATCH_PARENT
import org.telegram.ui.Components.LayoutHelper.WRAP_CONTENT

abstract class AnimatedHeaderSectionsBottomSheetDialog(
    context: Context,
    withCloseButton: Boolean = true,
    @RawRes animationResourceId: Int,
    widthAnimationSize: Int = 150,
    titleText: String,
    subtitleText: String,
    positivePrimaryButton: CommonBottomSheetDialog.Button,
    positiveSecondaryButton: CommonBottomSheetDialog.Button? = null,
    negativeButton: CommonBottomSheetDialog.Button? = null,
    onCloseClickAction: Callbacks.Callback = Callbacks.Callback {},
) : CommonBottomSheetDialog(
    context = context,
    showCloseButton = withCloseButton,
    headerImage = CommonBottomSheetDialog.HeaderImage.Animation(animationResourceId, widthAnimationSize),
    titleText = titleText,
    subtitleText = subtitleText,
    positivePrimaryButton = positivePrimaryButton,
    positiveSecondaryButton = positiveSecondaryButton,
    negativeButton = negativeButton,
    customViewCreator = {
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
    },
    onCloseClickAction = onCloseClickAction
) {

    // Appends one full-width IconSectionView per data item, in argument order, after any views
    // already in the container. If the container is null nothing is added. The container must be a
    // LinearLayout for the cast to succeed.
    fun addSections(vararg sections: IconSectionView.Data) {
        sections.forEach { section ->
            (customViewContainer as LinearLayout?)?.let { container ->
                container.addView(
                    IconSectionView(context).apply {
                        setupData(section)
                    },
                    LayoutHelper.createLinear(
                        MATCH_PARENT, WRAP_CONTENT
                    )
                )
            }
        }
    }
}
