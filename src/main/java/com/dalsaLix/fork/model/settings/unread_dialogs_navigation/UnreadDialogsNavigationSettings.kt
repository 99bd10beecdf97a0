package com.dalsaLix.fork.model.settings.unread_dialogs_navigation

import com.dalsaLix.fork.enums.UnreadDialogType
import com.dalsaLix.fork.model.settings.base.ISettings

/**
 * Jumping to the next unread dialog from a chat: on or off, whether the archive counts, and the
 * dialog types it stops at.
 */
data class UnreadDialogsNavigationSettings(
    val isSettingsEnabled: Boolean,
    val shouldNavigateToArchive: Boolean,
    val dialogTypes: Map<UnreadDialogType, Boolean>,
) : ISettings {
    fun toggleSettingsEnabled() = copy(isSettingsEnabled = !isSettingsEnabled)

    fun toggleNavigateToArchive() = copy(shouldNavigateToArchive = !shouldNavigateToArchive)

    fun toggleDialogTypeEnabled(dialogType: UnreadDialogType) =
        copy(dialogTypes = dialogTypes + (dialogType to !isDialogTypeEnabled(dialogType)))

    fun isDialogTypeEnabled(dialogType: UnreadDialogType) = dialogTypes[dialogType] ?: false

    val enabledDialogTypes: List<UnreadDialogType>
        get() = UnreadDialogType.entries.filter(::isDialogTypeEnabled)
}
