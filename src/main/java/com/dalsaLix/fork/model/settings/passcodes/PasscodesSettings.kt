/*
 * Groups the archive, cloud and per-dialog passcodes, and each change returns a new copy. Dialog
 * entries are keyed by dialog id, and every query ignores id 0, although setDialogPasscode does
 * not reject it.
 */
package com.dalsaLix.fork.model.settings.passcodes

import com.dalsaLix.fork.model.settings.base.ISettings

data class PasscodesSettings(
    val archivePasscode: PasscodeSettings,
    val cloudPasscode: PasscodeSettings,
    val dialogs: Map<Long, DialogPasscodeSettings>
) : ISettings {
    fun setArchivePasscode(newValue: PasscodeSettings) = copy(archivePasscode = newValue)
    fun setCloudPasscode(newValue: PasscodeSettings) = copy(cloudPasscode = newValue)

    /**
     * Only an activated passcode is stored, and an inactive one removes the dialog's entry, so
     * this method never adds an inactive entry to the map.
     */
    fun setDialogPasscode(dialogId: Long, passcodeSettings: PasscodeSettings): PasscodesSettings {
        return copy(
            dialogs = dialogs.toMutableMap().also { dialogs ->
                if (passcodeSettings.isActivated()) {
                    dialogs[dialogId] = DialogPasscodeSettings(dialogId, passcodeSettings)
                } else {
                    dialogs.remove(dialogId)
                }
            }.toMap()
        )
    }

    fun deactivateDialogPasscode(dialogId: Long): PasscodesSettings {
        return copy(
            dialogs = dialogs.toMutableMap().also { dialogs ->
                dialogs.remove(dialogId)
            }.toMap()
        )
    }

    fun hasDialogPasscode(dialogId: Long): Boolean {
        return dialogId != 0L && dialogs[dialogId]?.passcodeSettings?.isActivated() ?: false
    }

    /**
     * Counts entries whether or not they are activated, unlike
     * getCountOfDialogsWithEnabledPasscode.
     */
    fun hasDialogs(): Boolean {
        return dialogs.any { it.key != 0L }
    }

    fun getDialogPasscode(dialogId: Long): PasscodeSettings? {
        return dialogs[dialogId]?.takeIf { dialogId != 0L }?.passcodeSettings
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getDialogsPasscodes(): List<DialogPasscodeSettings> {
        return dialogs.values.filter { it.dialogId != 0L }
    }

    /**
     * For entries {0: active, 5: active, 9: inactive} this returns 1.
     */
    fun getCountOfDialogsWithEnabledPasscode(): Int {
        return dialogs.count { it.key != 0L && it.value.passcodeSettings.isActivated() }
    }
}
