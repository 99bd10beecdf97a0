package com.dalsaLix.storage.domain.model.sync.group_member_actions

/** Whether one action on a group member is offered. */
data class GroupMemberActionItemState(val itemType: String, val isEnabled: Boolean)
