/*
 * Moves per-dialog passcode state between the flat DialogPasscodeDbEntity row and
 * DialogPasscodeSettings, which nests the lock fields inside PasscodeSettings. Each field is
 * copied one to one in both directions. userId is dropped on read and supplied by the caller on
 * write, so any new field has to be added to both functions to survive a round trip.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.passcodes.DialogPasscodeSettings
import com.dalsaLix.fork.model.settings.passcodes.PasscodeSettings
import com.dalsaLix.storage.data.locale.db.model.dialog_passcodes.DialogPasscodeDbEntity

fun DialogPasscodeDbEntity.mapToDomain(): DialogPasscodeSettings =
    DialogPasscodeSettings(
        dialogId = dialogId,
        passcodeSettings = PasscodeSettings(
            passwordType = type,
            hash = hash,
            salt = salt,
            isFingerprintUnlockEnabled = isUseFingerprint,
            isLocked = isLocked,
            wrongTries = badPasscodeTries,
            retryInMs = passcodeRetryInMs,
            lastUptimeMillis = lastUptimeMillis,
            timeout = timeout,
            lastAcceptedTime = lastAcceptedTime
        )
    )

/**
 * The id argument becomes userId. Several columns keep different names from the domain fields:
 * wrongTries is stored as badPasscodeTries, retryInMs as passcodeRetryInMs and
 * isFingerprintUnlockEnabled as isUseFingerprint.
 */
fun DialogPasscodeSettings.mapToDb(id: Long): DialogPasscodeDbEntity =
    DialogPasscodeDbEntity(
        userId = id,
        dialogId = dialogId,
        type = passcodeSettings.passwordType,
        hash = passcodeSettings.hash,
        salt = passcodeSettings.salt,
        isUseFingerprint = passcodeSettings.isFingerprintUnlockEnabled,
        isLocked = passcodeSettings.isLocked,
        badPasscodeTries = passcodeSettings.wrongTries,
        passcodeRetryInMs = passcodeSettings.retryInMs,
        lastUptimeMillis = passcodeSettings.lastUptimeMillis,
        timeout = passcodeSettings.timeout,
        lastAcceptedTime = passcodeSettings.lastAcceptedTime
    )
