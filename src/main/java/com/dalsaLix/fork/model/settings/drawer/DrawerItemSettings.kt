/*
 * Pairs a drawer item type with whether that item is enabled.
 */
package com.dalsaLix.fork.model.settings.drawer

import com.dalsaLix.ui.drawer.DrawerItemType

data class DrawerItemSettings(
    val itemType: DrawerItemType,
    val isEnabled: Boolean
)
