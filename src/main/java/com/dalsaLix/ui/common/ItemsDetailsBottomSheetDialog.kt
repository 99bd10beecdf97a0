/*
 * Turns an ItemsDetailsDialogModel into a Common2BottomSheetDialog. The model supplies the
 * close-icon visibility, a drawable header, the title, the description and the button texts, and
 * the three callbacks become the positive, negative and close actions. The custom view is a
 * vertical list with one SessionBottomSheet.ItemView row per DetailsIconItem in model.items, and
 * items of other types are skipped. The subtitle is restyled on top of the parent's version.
 */
package com.dalsaLix.ui.common

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.common.DetailsIconItem
import com.dalsaLix.model.dialog.ItemsDetailsDialogModel
import com.dalsaLix.utils.extentions.common.endEllipsize
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.SessionBottomSheet

abstract class ItemsDetailsBottomSheetDialog(
    context: Context,
    model: ItemsDetailsDialogModel,
    onPositiveClickAction: Callbacks.Callback,
    onNegativeClickAction: Callbacks.Callback,
    onCloseClickAction: Callbacks.Callback,
) : Common2BottomSheetDialog(
    context,
    model.isCloseIconVisible,
    Common2BottomSheetDialog.HeaderImage.Drawable(model.icon),
    model.title,
    model.description,
    Common2BottomSheetDialog.Button(
        model.buttonText,
        onPositiveClickAction,
    ),
    negativeButton = Common2BottomSheetDialog.Button(
        model.negativeButtonText,
        onNegativeClickAction,
    ),
    customViewCreator = {
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            model.items.filterIsInstance<DetailsIconItem>().forEach { item ->
                addView(
                    SessionBottomSheet.ItemView(context, false).apply {
                        // mutate gives this row its own drawable state, so the gray filter does
                        // not spread to other users of the same resource. If the drawable cannot
                        // be loaded, setImageDrawable is skipped.
                        ContextCompat.getDrawable(context, item.iconResId)?.mutate()?.let { drawable ->
                            drawable.colorFilter = PorterDuffColorFilter(
                                toThemedColor(Theme.key_windowBackgroundWhiteGrayIcon),
                                PorterDuff.Mode.SRC_IN,
                            )
                            iconView.setImageDrawable(drawable)
                        }
                        valueText.text = item.value
                        // title goes into descriptionText, and value (set on the line
                        // above) is the main line.
                        descriptionText.text = item.title
                        needDivider = item.withDivider
                    },
                    LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.WRAP_CONTENT,
                        0F, 0F, 0F, 0F,
                    )
                )
            }
        }
    },
    onCloseClickAction = onCloseClickAction,
) {

    // This builds on the parent's subtitle view, so the text and other settings from the parent
    // stay in place. Only the line limit of three, the color and the ellipsizing are changed.
    override fun createSubtitleTextView() = super.createSubtitleTextView().apply {
        maxLines = 3
        setTextColor(toThemedColor(Theme.key_dialogSearchHint))
        endEllipsize()
    }
}
