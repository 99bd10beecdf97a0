/*
 * Holds the drawer header, holiday and item settings as an immutable ISettings value. Each setter
 * returns a copy with one field changed, and mergeItems folds per-item updates into the item map.
 */
package com.dalsaLix.fork.model.settings.drawer

import com.dalsaLix.fork.enums.DrawerHolidayType
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.ui.drawer.DrawerHeaderSubtitleType
import com.dalsaLix.ui.drawer.DrawerHeaderTitleType
import com.dalsaLix.ui.drawer.DrawerItemType

data class DrawerSettings(
    val isHeaderTitleVisible: Boolean,
    val headerTitleType: DrawerHeaderTitleType,
    val isHeaderSubtitleVisible: Boolean,
    val headerSubtitleType: DrawerHeaderSubtitleType,
    val isHeaderUserAvatarVisible: Boolean,
    val isHeaderArchiveButtonVisible: Boolean,
    val holidayType: DrawerHolidayType,
    val items: Map<DrawerItemType, DrawerItemSettings>
) : ISettings {

    fun setHeaderTitleVisible(isVisible: Boolean): DrawerSettings =
        copy(isHeaderTitleVisible = isVisible)

    fun setHeaderTitleType(newValue: DrawerHeaderTitleType): DrawerSettings =
        copy(headerTitleType = newValue)

    fun setHeaderSubtitleVisible(isVisible: Boolean): DrawerSettings =
        copy(isHeaderSubtitleVisible = isVisible)

    fun setHeaderSubtitleType(newValue: DrawerHeaderSubtitleType): DrawerSettings =
        copy(headerSubtitleType = newValue)

    fun setHeaderUserAvatarVisible(isVisible: Boolean): DrawerSettings =
        copy(isHeaderUserAvatarVisible = isVisible)

    fun setHeaderArchiveButtonVisible(isVisible: Boolean): DrawerSettings =
        copy(isHeaderArchiveButtonVisible = isVisible)

    fun setHolidayType(newValue: DrawerHolidayType): DrawerSettings =
        copy(holidayType = newValue)

    /**
     * Map plus keeps every current item and lets entries in map replace items of the same type, so
     * callers may pass only changed items. For example, merging one disabled item leaves the
     * others as they were.
     */
    fun mergeItems(map: Map<DrawerItemType, DrawerItemSettings>): DrawerSettings =
        copy(items = this.items + map)
}
