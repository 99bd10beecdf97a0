/*
 * Immutable settings for the chat attach alert: a gallery camera preview flag plus a button map
 * for each dialog type. Every update returns a new copy and leaves this object unchanged, so
 * callers must keep the returned value. Lookups return disabled or an empty list when a dialog
 * type is missing. Toggles read the current state through those lookups before writing through
 * setButtonEnabled.
 */
package com.dalsaLix.fork.model.settings.chat_attach_alert

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType
import com.dalsaLix.fork.enums.ChatAttachAlertDialogType
import com.dalsaLix.fork.model.settings.base.ISettings

data class ChatAttachAlertSettings(
    val isGalleryCameraPreviewDisabled: Boolean,
    val dialogTypes: Map<ChatAttachAlertDialogType, ChatAttachAlertDialogTypeSettings>
) : ISettings {

    fun isButtonEnabled(type: ChatAttachAlertDialogType, buttonType: ChatAttachAlertButtonType): Boolean =
        dialogTypes[type]?.isButtonEnabled(buttonType) ?: false

    fun getEnabledButtons(type: ChatAttachAlertDialogType): List<ChatAttachAlertButtonType> =
        dialogTypes[type]?.getEnabledButtons() ?: emptyList()

    /**
     * An entry in the given map replaces any existing entry with the same dialog type; other
     * dialog types are kept.
     */
    fun mergeDialogTypes(map: Map<ChatAttachAlertDialogType, ChatAttachAlertDialogTypeSettings>): ChatAttachAlertSettings =
        copy(dialogTypes = dialogTypes + map)

    fun setButtonEnabled(
        dialogType: ChatAttachAlertDialogType,
        buttonType: ChatAttachAlertButtonType,
        isEnabled: Boolean
    ): ChatAttachAlertSettings {
        val updatedDialogTypes = dialogTypes.toMutableMap()
        val updatedDialogTypeSettings = updatedDialogTypes[dialogType]

        // An unknown dialog type leaves the settings unchanged, and no entry is created for it.
        if (updatedDialogTypeSettings != null) {
            val updatedButtons = updatedDialogTypeSettings.buttons.toMutableMap()
            val updatedButtonSettings = updatedButtons[buttonType]

            // An unknown button is not added, so its dialog settings are rewritten with the same
            // buttons.
            if (updatedButtonSettings != null) {
                updatedButtons[buttonType] = updatedButtonSettings.copy(isEnabled = isEnabled)
            }
            updatedDialogTypes[dialogType] = updatedDialogTypeSettings.copy(buttons = updatedButtons.toMap())
        }

        return copy(dialogTypes = updatedDialogTypes.toMap())
    }

    /**
     * A missing entry reads as disabled, so toggling it asks for true, which setButtonEnabled then
     * ignores.
     */
    fun toggleButtonEnabled(
        dialogType: ChatAttachAlertDialogType,
        buttonType: ChatAttachAlertButtonType
    ): ChatAttachAlertSettings =
        setButtonEnabled(
            dialogType,
            buttonType,
            !isButtonEnabled(dialogType, buttonType)
        )

    fun setGalleryCameraPreviewDisabled(isDisabled: Boolean) =
        copy(isGalleryCameraPreviewDisabled = isDisabled)

    fun toggleGalleryCameraPreviewDisabled() =
        setGalleryCameraPreviewDisabled(!isGalleryCameraPreviewDisabled)
}
