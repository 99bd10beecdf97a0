/*
 * Shows a settings-style row built from an inflated view binding: an icon, a title, a value text
 * and a divider. The binding is created at construction and its root is added as the only child,
 * with colors applied once before any data arrives. setupViewData fills texts, text sizes, enabled
 * state, icon size and divider visibility from an OptionsIconItem, then reapplies setupColors.
 * setupColors can be called alone to refresh theme colors without touching the data.
 */
package com.dalsaLix.ui.custom

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.common.OptionsIconItem
import com.dalsaLix.utils.extentions.common.disable
import com.dalsaLix.utils.extentions.common.enable
import com.dalsaLix.utils.extentions.common.setImageColor
import com.dalsaLix.utils.extentions.common.setMargins
import com.dalsaLix.utils.extentions.common.withNormalTypeface
import org.telegram.messenger.databinding.ForkContentOptionsIconCellBinding
import org.telegram.ui.ActionBar.Theme

class OptionsIconCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val binding = ForkContentOptionsIconCellBinding.inflate(
        LayoutInflater.from(context)
    )

    init {
        setupView()
    }

    /**
     * Exposes the value text view so callers can change it after setupViewData.
     */
    val valueView: AppCompatTextView
        get() = binding.textValue

    fun setupViewData(item: OptionsIconItem) {
        with(binding) {
            textTitle.apply {
                text = item.titleText
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            }
            textValue.apply {
                text = item.valueText
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                // Only the value view follows isEnabled; the title and icon are left unchanged.
                if (item.isEnabled) {
                    enable()
                } else disable()
            }
            // The icon size comes from the item in dp and is written to both width and height, so
            // the icon is square.
            val layoutParams = imageIcon.layoutParams.apply {
                width = item.iconSize.dpToPx()
                height = item.iconSize.dpToPx()
            }
            imageIcon.apply {
                this.layoutParams = layoutParams
                setImageResource(item.iconResId)
                // This SRC_IN tint is set before setupColors runs at the end, which then calls
                // setImageColor with the gray-icon theme color.
                colorFilter = PorterDuffColorFilter(
                    Theme.getColor(Theme.key_chat_messagePanelIcons),
                    PorterDuff.Mode.SRC_IN
                )
            }
            divider.isVisible = item.shouldShowDivider
        }
        setupColors()
    }

    fun setupColors() {
        binding.textTitle.setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
        binding.textValue.apply {
            setTextColor(Theme.key_windowBackgroundWhiteBlueButton.toThemedColor())
            withNormalTypeface()
        }
        binding.imageIcon.setImageColor(Theme.key_windowBackgroundWhiteGrayIcon.toThemedColor())
        binding.divider.setBackgroundColor(Theme.key_divider.toThemedColor())
    }

    /**
     * Converts the given dp to pixels and passes it as the right margin only.
     */
    fun setupValueRightMargin(rightMarginInDp: Int) {
        binding.textValue.setMargins(right = rightMarginInDp.dpToPx())
    }

    /**
     * Colors are set before the root is attached, so the row has theme colors even if
     * setupViewData is never called.
     */
    private fun setupView() {
        setupColors()
        addView(binding.root)
    }

    private companion object {
    }

}
