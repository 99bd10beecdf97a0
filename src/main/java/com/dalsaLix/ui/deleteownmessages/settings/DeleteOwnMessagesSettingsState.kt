package com.dalsaLix.ui.deleteownmessages.settings

/**
 * What the delete-own-messages sheet shows: the chat's creation date row (when known), the
 * period picked, and whether deleting can start.
 */
data class DeleteOwnMessagesSettingsState(
    val creationDateRowVisible: Boolean,
    val creationDateValue: String,
    val periodValue: String,
    val deleteEnabled: Boolean,
)
