package com.dalsaLix.storage.domain.model.sync.group_member_actions

/** One member action in the synced state: its type name and whether it shows. */
class GroupMemberActionItemState(
    val itemType: String,
    val isEnabled: Boolean,
)
