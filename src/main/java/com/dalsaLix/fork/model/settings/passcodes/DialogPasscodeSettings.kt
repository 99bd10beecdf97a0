/*
 * Pairs a dialog id with the passcode settings for that dialog.
 */
package com.dalsaLix.fork.model.settings.passcodes

data class DialogPasscodeSettings(val dialogId: Long, val passcodeSettings: PasscodeSettings)
