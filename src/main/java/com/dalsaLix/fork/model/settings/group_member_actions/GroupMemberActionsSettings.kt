/*
 * Holds group member action settings as an immutable value: a master enabled flag, an
 * open-on-click flag and a map of items keyed by action type. Each setter or toggle returns a
 * changed copy and leaves the receiver untouched, so callers must keep the returned instance.
 */
package com.dalsaLix.fork.model.settings.group_member_actions

import com.dalsaLix.fork.enums.GroupMemberActionItemType
import com.dalsaLix.fork.model.settings.base.ISettings

data class GroupMemberActionsSettings(
    val isSettingsEnabled: Boolean,
    val shouldOpenOnClick: Boolean,
    val items: Map<GroupMemberActionItemType, GroupMemberActionItemSettings>
) : ISettings {

    fun setSettingsEnabled(enabled: Boolean): GroupMemberActionsSettings =
        copy(isSettingsEnabled = enabled)

    fun toggleSettingsEnabled(): GroupMemberActionsSettings =
        setSettingsEnabled(!isSettingsEnabled)

    fun setOpenOnClick(openOnClick: Boolean): GroupMemberActionsSettings =
        copy(shouldOpenOnClick = openOnClick)

    fun toggleOpenOnClick(): GroupMemberActionsSettings =
        setOpenOnClick(!shouldOpenOnClick)

    fun toggleItemEnabled(itemType: GroupMemberActionItemType): GroupMemberActionsSettings {
        val newItems = items.toMutableMap()
        // A type that is not in the map stays absent, so toggling an unknown type returns an equal
        // copy.
        newItems[itemType]?.let { current ->
            newItems[itemType] = current.toggleEnabled()
        }
        return copy(items = newItems.toMap())
    }

    fun mergeItems(map: Map<GroupMemberActionItemType, GroupMemberActionItemSettings>): GroupMemberActionsSettings {
        // On a key clash the entry from the argument wins, and existing keys that the argument
        // lacks are kept.
        return copy(items = items + map)
    }

    fun isItemEnabled(itemType: GroupMemberActionItemType): Boolean {
        // A type missing from the map counts as disabled.
        return items[itemType]?.isEnabled ?: false
    }

    fun getEnabledItems(): List<GroupMemberActionItemType> {
        return items.values
            .filter { it.isEnabled }
            .map { it.itemType }
    }
}
