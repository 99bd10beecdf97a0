/*
 * Sync state for group member actions; every field defaults to null, so a missing key still
 * decodes without error.
 */
package com.dalsaLix.storage.data.network.model.response.sync.group_member_actions

import kotlinx.serialization.Serializable

@Serializable
class GroupMemberActionsStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val shouldOpenOnClick: Boolean? = null,
    val items: Map<String, GroupMemberActionItemStateResponse>? = null
)
