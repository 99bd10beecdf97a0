/*
 * Sends the group member action menu settings: a master switch, a click behaviour flag and
 * per-item states.
 */
package com.dalsaLix.storage.data.network.model.request.sync.group_member_actions

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an instance may carry any subset of these settings.
 */
@Serializable
class GroupMemberActionsStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val shouldOpenOnClick: Boolean? = null,
    val items: Map<String, GroupMemberActionItemStateRequest?>? = null,
)

@Serializable
class GroupMemberActionItemStateRequest(val itemType: String, val isEnabled: Boolean)
