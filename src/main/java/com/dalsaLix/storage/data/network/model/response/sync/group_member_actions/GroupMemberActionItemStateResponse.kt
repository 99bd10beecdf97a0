/*
 * Sync payload for one member action: its item type and enabled flag, both required because
 * neither has a default.
 */
package com.dalsaLix.storage.data.network.model.response.sync.group_member_actions

import kotlinx.serialization.Serializable

@Serializable
class GroupMemberActionItemStateResponse(
    val itemType: String,
    val isEnabled: Boolean,
)
