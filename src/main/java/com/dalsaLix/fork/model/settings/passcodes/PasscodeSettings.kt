/*
 * Holds one passcode's state as an immutable value: its type, hash, Base64 salt, fingerprint and
 * lock flags, wrong-try counters and timing fields. Each setter returns a copy, so the caller must
 * store the result. A passcode counts as active exactly when its hash is non-empty.
 */
package com.dalsaLix.fork.model.settings.passcodes

import com.dalsaLix.fork.extensions.decodeToBase64ByteArray
import com.dalsaLix.fork.extensions.encodeToBase64String

data class PasscodeSettings(
    val passwordType: Int,
    val hash: String,
    val salt: String,
    val isFingerprintUnlockEnabled: Boolean,
    val isLocked: Boolean,
    val wrongTries: Int,
    val retryInMs: Long,
    val lastUptimeMillis: Long,
    val timeout: Int,
    val lastAcceptedTime: Int
) {
    companion object {
        /**
         * Starts with no hash, so the new instance is inactive, with fingerprint unlock switched
         * on.
         */
        @JvmStatic
        fun newInstance() = PasscodeSettings(
            passwordType = 0,
            hash = "",
            salt = "",
            isFingerprintUnlockEnabled = true,
            isLocked = false,
            wrongTries = 0,
            retryInMs = 0,
            lastUptimeMillis = 0,
            timeout = 0,
            lastAcceptedTime = 0
        )
    }

    fun setPasswordType(newValue: Int) = copy(passwordType = newValue)
    fun toggleFingerprintUnlockEnabled() = copy(isFingerprintUnlockEnabled = !isFingerprintUnlockEnabled)
    fun setLocked(newValue: Boolean) = copy(isLocked = newValue)
    fun setWrongTries(newValue: Int) = copy(wrongTries = newValue)
    fun setRetryInMs(newValue: Long) = copy(retryInMs = newValue)
    fun setLastUptimeMillis(newValue: Long) = copy(lastUptimeMillis = newValue)
    fun setTimeout(newValue: Int) = copy(timeout = newValue)
    fun setLastAcceptedTime(newValue: Int) = copy(lastAcceptedTime = newValue)
    /**
     * The salt is stored as Base64 text and read back through getSaltBytes.
     */
    fun activatePasscode(saltBytes: ByteArray, hash: String): PasscodeSettings {
        return copy(hash = hash, salt = saltBytes.encodeToBase64String())
    }

    /**
     * Only the hash is cleared, so the salt stays and isActivated turns false.
     */
    fun deactivatePasscode(): PasscodeSettings {
        return copy(hash = "")
    }

    fun isActivated(): Boolean {
        return hash.isNotEmpty()
    }

    fun getSaltBytes(): ByteArray {
        return salt.decodeToBase64ByteArray()
    }
}
