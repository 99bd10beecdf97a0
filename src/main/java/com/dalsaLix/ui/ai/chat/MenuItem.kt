/*
 * Models the entries of a popup menu as a sealed hierarchy: selectable options with an icon
 * source, an optional premium lock and nested sub-items, plus spacing gaps and plain text blocks.
 */
package com.dalsaLix.ui.ai.chat

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.dalsaLix.fork.utils.Callbacks.Callback1

sealed class MenuItem {
    sealed class IconType {
        class Remote(val url: String) : IconType()
        class DrawableResource(@DrawableRes val resId: Int) : IconType()
        class DrawableSetter(val setterAction: Callback1<ImageView>) : IconType()
    }

    /**
     * A non-empty subItems list turns this option into a row that opens a nested submenu.
     */
    data class Option @JvmOverloads constructor(
        val id: String,
        val title: CharSequence,
        val icon: IconType,
        val isPremiumLocked: Boolean = false,
        val subItems: List<MenuItem> = emptyList(),
    ) : MenuItem()

    object Gap : MenuItem()

    data class InfoBlock(val text: CharSequence) : MenuItem()
}
