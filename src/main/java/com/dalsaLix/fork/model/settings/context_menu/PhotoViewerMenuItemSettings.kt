/*
 * Stores one photo viewer item's enable flag; toggleEnabled returns an inverted copy and never
 * mutates this instance.
 */
package com.dalsaLix.fork.model.settings.context_menu

import com.dalsaLix.fork.enums.PhotoViewerMenuItemType

data class PhotoViewerMenuItemSettings(
    val itemType: PhotoViewerMenuItemType,
    val isEnabled: Boolean
) {

    fun toggleEnabled(): PhotoViewerMenuItemSettings {
        return copy(isEnabled = !isEnabled)
    }

}
