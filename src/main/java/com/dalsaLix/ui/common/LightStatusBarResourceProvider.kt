package com.dalsaLix.ui.common

import org.telegram.ui.ActionBar.Theme

/**
 * Theme colours of a screen with a light action bar: the bar takes the white window background
 * and dark text and icons, so the status bar over it turns light; every other colour is the
 * theme's.
 */
class LightStatusBarResourceProvider : Theme.ResourcesProvider {
    override fun getColor(key: Int): Int = Theme.getColor(
        when (key) {
            Theme.key_actionBarDefault -> Theme.key_windowBackgroundWhite
            Theme.key_actionBarDefaultTitle, Theme.key_actionBarDefaultIcon -> Theme.key_windowBackgroundWhiteBlackText
            Theme.key_actionBarDefaultSelector -> Theme.key_actionBarWhiteSelector
            else -> key
        }
    )
}
