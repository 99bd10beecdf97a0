/*
 * Shows a title and a value from an inflated view-binding layout, with a divider that can be
 * hidden. The binding is inflated without a parent and attached in init, so attributes on its root
 * are dropped and addView gives it default FrameLayout params. Colors are read from the theme
 * once, at construction. valueView exposes the value text view to callers that need more than
 * setValue.
 */
package com.dalsaLix.ui.export

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.utils.extentions.common.withNormalTypeface
import org.telegram.messenger.databinding.ForkContentChatExportRowBinding
import org.telegram.ui.ActionBar.Theme

class ChatExportRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val binding: ForkContentChatExportRowBinding =
        ForkContentChatExportRowBinding.inflate(LayoutInflater.from(context))

    val valueView: AppCompatTextView get() = binding.textValue

    init {
        addView(binding.root)
        applyColors()
    }

    fun setTitle(title: CharSequence) {
        binding.textTitle.text = title
    }

    fun setValue(value: CharSequence) {
        binding.textValue.text = value
    }

    fun setDividerVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden divider takes no space.
        binding.divider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun applyColors() {
        // Colors are read only here, so a theme change needs a new row.
        binding.textTitle.setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
        binding.textValue.apply {
            setTextColor(Theme.key_windowBackgroundWhiteBlueButton.toThemedColor())
            withNormalTypeface()
        }
        binding.divider.setBackgroundColor(Theme.key_divider.toThemedColor())
    }
}
