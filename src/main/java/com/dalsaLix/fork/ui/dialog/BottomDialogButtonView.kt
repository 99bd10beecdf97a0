/*
 * A text button that dims to half opacity when disabled and rebuilds its rounded-rect selector
 * background from whatever text color is set.
 */
package com.dalsaLix.fork.ui.dialog

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import org.telegram.ui.ActionBar.Theme

class BottomDialogButtonView internal constructor(context: Context) : AppCompatTextView(context) {
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.5f
    }

    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        background = Theme.getRoundRectSelectorDrawable(color)
    }
}
