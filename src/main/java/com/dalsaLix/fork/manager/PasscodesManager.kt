/*
 * Stores one account's passcode settings in two places: the archive and cloud section configs go
 * in SharedPreferences, and per-dialog passcodes go in a table reached through the DAO, with rows
 * scoped by userId. readPreferences builds the section configs and leaves dialogs empty;
 * readDatabase then adds dialogs to the settings it is given, such as the ones readPreferences
 * returned. diffSettings compares an old and a new snapshot and writes only what changed: section
 * configs are written to preferences right away, and dialog rows are written on a background
 * thread. updateUI resets unread counters and broadcasts a passcode notification.
 */
package com.dalsaLix.fork.manager

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.enums.PasscodeSectionType
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.passcodes.PasscodeSettings
import com.dalsaLix.fork.model.settings.passcodes.PasscodesSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.storage.data.locale.db.dao.main.DialogPasscodesDao
import com.dalsaLix.storage.data.utils.extentions.joinByComma
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.FileLog
import org.telegram.messenger.NotificationCenter

class PasscodesManager(
    accountId: Int,
) : BaseAccountSettingsManager<PasscodesSettings, IFeatureSyncState>(accountId), DatabaseReader<PasscodesSettings> {

    override val managerName = "passcodes"

    /**
     * The DAO is resolved lazily through Koin, on first use.
     */
    private val dao by inject<DialogPasscodesDao>()

    override fun diffSettings(
        oldSettings: PasscodesSettings,
        newSettings: PasscodesSettings,
        stateLazy: Lazy<IFeatureSyncState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        // Destructuring follows the component order of PasscodesSettings, and these names assume
        // that order is archive, cloud, dialogs.
        val (oldArchivePasscodeSettings, oldCloudPasscodeSettings, oldDialogs) = oldSettings

        val (newArchivePasscodeSettings, newCloudPasscodeSettings, newDialogs) = newSettings

        // Each section config is rewritten only when its value differs, compared by equals.
        if (oldArchivePasscodeSettings != newArchivePasscodeSettings) {
            savePasscodeConfig(
                PasscodeSectionType.ARCHIVE,
                newArchivePasscodeSettings
            )
        }
        if (oldCloudPasscodeSettings != newCloudPasscodeSettings) {
            savePasscodeConfig(
                PasscodeSectionType.CLOUD,
                newCloudPasscodeSettings
            )
        }

        // Example: if old is {1:A, 2:B, 4:E} and new is {1:A, 2:C, 3:D}, then toInsert is {2:C,
        // 3:D} and toDelete has the single key 4. No key can land in both maps, because toDelete
        // keys are absent from newDialogs.
        val toInsert = newDialogs.filter { (key, value) -> oldDialogs[key] != value }
        // Only the keys of toDelete are used later, so its values are replaced with null.
        val toDelete = oldDialogs.filter { (key, _) -> key !in newDialogs }.mapValues { null }

        // This early return skips only the dialog table work; any section configs were already
        // saved above.
        if (toInsert.isEmpty() && toDelete.isEmpty()) {
            return
        }

        // The local copy fixes the userId that the background lambda captures.
        val userId = userId
        runOnBackground {
            dao.deleteUserDataByPrimaryKeys(
                SimpleSQLiteQuery(
                    "DELETE FROM ${dao.getTableName()} WHERE userId = $userId AND ${dao.getSubPrimaryKey()} IN (" +
                        toDelete.keys.map { it.toString() }.joinByComma() + ")"
                )
            )
            // mapToDb(userId) stamps each row with this account's userId, which matches the WHERE
            // filters used elsewhere.
            dao.insertOrReplace(toInsert.values.map { it.mapToDb(userId) })
        }
    }

    /**
     * Dialogs start empty here because they live in the database, and readDatabase fills them in.
     */
    override fun readPreferences() = PasscodesSettings(
        archivePasscode = readTypeSettings(PasscodeSectionType.ARCHIVE, preferences),
        cloudPasscode = readTypeSettings(PasscodeSectionType.CLOUD, preferences),
        dialogs = emptyMap(),
    )

    /**
     * This runs on the caller's thread and reads every row belonging to this userId.
     */
    override fun readDatabase(settings: PasscodesSettings): PasscodesSettings {
        val dbData = dao.getUserData(
            SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = $userId")
        ).run {

            // Rows without a dialog are invalid and get removed
            if (any { it.dialogId == 0L }) {
                // If this cleanup fails, the error is logged through FileLog rather than thrown,
                // so the read continues. Zero ids are also filtered out below, whether or not the
                // delete succeeded.
                runCatching {
                    dao.deleteUserDataByPrimaryKeys(
                        SimpleSQLiteQuery(
                            "DELETE FROM ${dao.getTableName()} WHERE userId = $userId AND ${dao.getSubPrimaryKey()} IN (" +
                                listOf("0").joinByComma() + ")"
                        )
                    )
                }.onFailure(FileLog::e)
            }

            // associate keeps the last row for any repeated dialogId. A row is kept only if its id
            // is non-zero and its passcode is activated. For example, rows {0:x, 5:active,
            // 7:inactive} give {5:…}.
            associate { it.dialogId to it.mapToDomain() }
                .filter { (dialogId, dialogSettings) ->
                    dialogId != 0L && dialogSettings.passcodeSettings.isActivated()
                }
        }

        // copy keeps the preference-backed section configs from the incoming settings and replaces
        // only dialogs.
        return settings.copy(dialogs = dbData)
    }

    override fun onReload() = Unit

    /**
     * Lists the nine keys for each of ARCHIVE and CLOUD, 18 in total. The filter excludes any
     * other PasscodeSectionType entries.
     */
    override fun getPreferenceKeys(): List<String> =
        PasscodeSectionType.entries
            .filter { passcodeSectionType ->
                passcodeSectionType == PasscodeSectionType.ARCHIVE || passcodeSectionType == PasscodeSectionType.CLOUD
            }.flatMap { passcodeSectionType ->
                PreferenceKeys.run {
                    listOf(
                        passwordType(passcodeSectionType),
                        hash(passcodeSectionType),
                        salt(passcodeSectionType),
                        isFingerprintUnlockEnabled(passcodeSectionType),
                        isLocked(passcodeSectionType),
                        wrongTries(passcodeSectionType),
                        retryInMs(passcodeSectionType),
                        lastUptimeMillis(passcodeSectionType),
                        timeout(passcodeSectionType),
                    )
                }
            }

    /**
     * Each key is a fixed stem plus the section's enum name, for example passcodeHash_ARCHIVE,
     * passed through withForkPrefix. readTypeSettings, savePasscodeConfig and getPreferenceKeys
     * all build keys from these functions, so changing a stem orphans values that are already
     * stored.
     */
    object PreferenceKeys {

        fun passwordType(passcodeSectionType: PasscodeSectionType): String {
            return "passcodeType_${passcodeSectionType.name}".withForkPrefix()
        }

        fun hash(passcodeSectionType: PasscodeSectionType): String {
            return "passcodeHash_${passcodeSectionType.name}".withForkPrefix()
        }

        fun salt(passcodeSectionType: PasscodeSectionType): String {
            return "passcodeSaltString_${passcodeSectionType.name}".withForkPrefix()
        }

        fun isFingerprintUnlockEnabled(passcodeSectionType: PasscodeSectionType): String {
            return "useFingerprint_${passcodeSectionType.name}".withForkPrefix()
        }

        fun isLocked(passcodeSectionType: PasscodeSectionType): String {
            return "isSectionLocked_${passcodeSectionType.name}".withForkPrefix()
        }

        fun wrongTries(passcodeSectionType: PasscodeSectionType): String {
            return "badPasscodeTries_${passcodeSectionType.name}".withForkPrefix()
        }

        fun retryInMs(passcodeSectionType: PasscodeSectionType): String {
            return "passcodeRetryInMs_${passcodeSectionType.name}".withForkPrefix()
        }

        fun lastUptimeMillis(passcodeSectionType: PasscodeSectionType): String {
            return "lastUptimeMillis_${passcodeSectionType.name}".withForkPrefix()
        }

        fun timeout(passcodeSectionType: PasscodeSectionType): String {
            return "timeout_${passcodeSectionType.name}".withForkPrefix()
        }

    }

    /**
     * Defaults for absent keys: fingerprint unlock is true, hash and salt are empty strings, and
     * every other field is zero or false.
     */
    private fun readTypeSettings(
        type: PasscodeSectionType,
        preferences: SharedPreferences,
    ): PasscodeSettings {
        with(PreferenceKeys) {
            return PasscodeSettings(
                passwordType = preferences.getInt(passwordType(type), 0),
                hash = preferences.getString(hash(type), "") as String,
                salt = preferences.getString(salt(type), "") as String,
                isFingerprintUnlockEnabled = preferences.getBoolean(
                    isFingerprintUnlockEnabled(type),
                    true
                ),
                isLocked = preferences.getBoolean(isLocked(type), false),
                wrongTries = preferences.getInt(wrongTries(type), 0),
                retryInMs = preferences.getLong(retryInMs(type), 0),
                lastUptimeMillis = preferences.getLong(lastUptimeMillis(type), 0),
                timeout = preferences.getInt(timeout(type), 0),
                0,
            )
        }
    }

    /**
     * The edit block comes from core-ktx and applies the changes after the block runs. If hash or
     * salt is null, the IllegalArgumentException is thrown inside the block before apply is
     * reached, so none of this section's values are persisted.
     */
    private fun savePasscodeConfig(
        type: PasscodeSectionType,
        settings: PasscodeSettings,
    ) {
        preferences.edit {
            with(PreferenceKeys) {
                putInt(passwordType(type), settings.passwordType)
                val hashKey = hash(type)
                putString(
                    hashKey,
                    settings.hash ?: throw IllegalArgumentException(
                        "Unsupported value type for SharedPreferences key '$hashKey': ${String::class}. " +
                            "Only Boolean, Float, Int, Long, String and Enum types are supported."
                    )
                )
                val saltKey = salt(type)
                putString(
                    saltKey,
                    settings.salt ?: throw IllegalArgumentException(
                        "Unsupported value type for SharedPreferences key '$saltKey': ${String::class}. " +
                            "Only Boolean, Float, Int, Long, String and Enum types are supported."
                    )
                )
                putBoolean(
                    isFingerprintUnlockEnabled(type),
                    settings.isFingerprintUnlockEnabled
                )
                putBoolean(isLocked(type), settings.isLocked)
                putInt(wrongTries(type), settings.wrongTries)
                putLong(retryInMs(type), settings.retryInMs)
                putLong(lastUptimeMillis(type), settings.lastUptimeMillis)
                putInt(timeout(type), settings.timeout)
            }
        }
    }

    /**
     * Deletes only this account's rows and leaves other users' passcodes in place.
     */
    override fun clearDatabase() {
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = $userId"))
    }

    override fun updateUI() {
        // Unread counters are reset on the Telegram database thread, with both flags set to true.
        runOnTelegramDatabaseThread { messagesStorage.resetAllUnreadCounters(true, true) }
        // Observers of didSetPasscode receive true as the argument.
        notificationCenter.postNotificationName(
            NotificationCenter.didSetPasscode,
            true
        )
    }

}
