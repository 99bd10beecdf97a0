/*
 * Immutable enabled flag for one group member action type; toggling returns a flipped copy.
 */
package com.dalsaLix.fork.model.settings.group_member_actions

import com.dalsaLix.fork.enums.GroupMemberActionItemType

data class GroupMemberActionItemSettings(
    val itemType: GroupMemberActionItemType,
    val isEnabled: Boolean
) {
    fun toggleEnabled(): GroupMemberActionItemSettings =
        copy(isEnabled = !isEnabled)
}
