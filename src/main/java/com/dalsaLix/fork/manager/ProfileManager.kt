/*
 * Holds profile display settings (an id type, a flag for other profiles, and sets of hidden data
 * and feature fields) in SharedPreferences, and converts them to and from a ProfileState whose
 * fields are plain strings for syncing. readPreferences builds the settings from stored values.
 * diffSettings writes back only the fields that differ and mirrors them into the sync state. Enum
 * values are stored and matched by name ignoring case, and names that match no entry are dropped.
 * migrateSettings runs at version 1 and hides WALLET when every other data field is already
 * hidden.
 */
package com.dalsaLix.fork.manager

import android.content.SharedPreferences

import com.dalsaLix.fork.enums.ProfileDataField
import com.dalsaLix.fork.enums.ProfileFeatureField
import com.dalsaLix.fork.enums.ProfileIdType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.PreferencesMigrator
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.profile.ProfileSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.profile.ProfileState
import com.dalsaLix.utils.extentions.common.withForkPrefix

import kotlin.Lazy

class ProfileManager(id: Int): BaseAccountSettingsManager<ProfileSettings, ProfileState>(id),
    SettingsSynchronizer<ProfileSettings, ProfileState>, PreferencesMigrator<ProfileSettings> {

    override fun onReload() {
        //no-op
    }

    override fun updateUI() {
        // no-op
    }

    override val managerName: String = "profile"

    /**
     * Version 1 is the only version that migrateSettings acts on.
     */
    override fun getPreferencesVersion(): Int = 1

    /**
     * These are the four keys that diffSettings writes and readPreferences reads.
     */
    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.idType,
        PreferenceKeys.applyToOtherProfiles,
        PreferenceKeys.hiddenDataFields,
        PreferenceKeys.hiddenFeatureFields,
    )

    // Each changed value is written to preferences and mirrored into the sync state, if one is given
    override fun diffSettings(
        oldSettings: ProfileSettings,
        newSettings: ProfileSettings,
        stateLazy: Lazy<ProfileState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        val newIdType = newSettings.idType
        // Each block yields true only when that field changed, and the result is combined into
        // shouldUpdateUI through orAssign.
        orAssign(
            shouldUpdateUI,
            if (oldSettings.idType != newIdType) {
                preferences.edit().putString(PreferenceKeys.idType, newIdType.name).apply()
                (stateLazy?.value as ProfileState?)?.idType = newIdType.name
                true
            } else {
                false
            }
        )
        val newApplyToOtherProfiles = newSettings.applyToOtherProfiles
        orAssign(
            shouldUpdateUI,
            if (oldSettings.applyToOtherProfiles != newApplyToOtherProfiles) {
                preferences.edit().putBoolean(PreferenceKeys.applyToOtherProfiles, newApplyToOtherProfiles).apply()
                (stateLazy?.value as ProfileState?)?.applyToOtherProfiles = newApplyToOtherProfiles
                true
            } else {
                false
            }
        )
        val newHiddenDataFields = newSettings.hiddenDataFields
        orAssign(
            shouldUpdateUI,
            if (oldSettings.hiddenDataFields != newHiddenDataFields) {
                // Preferences store a string set of enum names, while the sync state gets a list
                // of the same names in set iteration order.
                preferences.edit()
                    .putStringSet(PreferenceKeys.hiddenDataFields, newHiddenDataFields.map { it.name }.toSet())
                    .apply()
                (stateLazy?.value as ProfileState?)?.hiddenDataFields = newHiddenDataFields.map { it.name }
                true
            } else {
                false
            }
        )
        val newHiddenFeatureFields = newSettings.hiddenFeatureFields
        orAssign(
            shouldUpdateUI,
            if (oldSettings.hiddenFeatureFields != newHiddenFeatureFields) {
                preferences.edit()
                    .putStringSet(PreferenceKeys.hiddenFeatureFields, newHiddenFeatureFields.map { it.name }.toSet())
                    .apply()
                (stateLazy?.value as ProfileState?)?.hiddenFeatureFields = newHiddenFeatureFields.map { it.name }
                true
            } else {
                false
            }
        )
    }

    /**
     * A null field in the sync state keeps the old value. Each non-null field replaces it through
     * a copy, so the steps chain without touching oldSettings.
     */
    override fun applyFromSync(oldSettings: ProfileSettings, featureSyncState: ProfileState): ProfileSettings {
        var profileSettings = oldSettings.run {
            // If idType matches no ProfileIdType name ignoring case, the let yields null and the
            // elvis keeps the unchanged settings.
            featureSyncState.idType?.let { idType ->
                ProfileIdType.values().firstOrNull { it.name.equalsIgnoreCase(idType) }?.let { setIdType(it) }
            } ?: this
        }.let {
            featureSyncState.applyToOtherProfiles?.let { applyToOtherProfiles ->
                it.copy(applyToOtherProfiles = applyToOtherProfiles)
            } ?: it
        }
        profileSettings = profileSettings.run {
            // Names that match no ProfileDataField are dropped by mapNotNull. A list made only of
            // unknown names therefore yields an empty set, meaning nothing is hidden.
            featureSyncState.hiddenDataFields?.let { hiddenDataFields ->
                copy(
                    hiddenDataFields = hiddenDataFields.mapNotNull { field ->
                        ProfileDataField.values().firstOrNull { it.name.equalsIgnoreCase(field) }
                    }.toSet()
                )
            } ?: this
        }
        return profileSettings.run {
            featureSyncState.hiddenFeatureFields?.let { hiddenFeatureFields ->
                copy(
                    hiddenFeatureFields = hiddenFeatureFields.mapNotNull { field ->
                        ProfileFeatureField.values().firstOrNull { it.name.equalsIgnoreCase(field) }
                    }.toSet()
                )
            } ?: this
        }
    }

    /**
     * Migration is reported as synced for every version.
     */
    override fun isMigrationSynced(migrateToVersion: Int): Boolean = true

    override fun newFeatureSyncStateInstance(): ProfileState = ProfileState()

    /**
     * This replaces the whole profile part of syncState rather than merging field by field.
     */
    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: ProfileState) {
        syncState.profileState = featureSyncState
    }

    /**
     * Enum names written here are the ones that applyFromSync matches back, ignoring case.
     */
    override fun mapSettingsToFeatureSyncState(settings: ProfileSettings): ProfileState {
        return ProfileState(
            idType = settings.idType.name,
            applyToOtherProfiles = settings.applyToOtherProfiles,
            hiddenDataFields = settings.hiddenDataFields.map { it.name },
            hiddenFeatureFields = settings.hiddenFeatureFields.map { it.name },
        )
    }

    override fun readPreferences(): ProfileSettings {
        // A missing key or a stored name matching no entry falls back to the default of the first
        // ProfileIdType entry.
        val defaultIdType = preferences.getString(PreferenceKeys.idType, null)
            ?.let { idType -> ProfileIdType.values().firstOrNull { it.name.equalsIgnoreCase(idType) } }
            .let { it ?: ProfileIdType.values().first().default }

        // Defaults to false when the key was never written.
        val applyToOtherProfiles = preferences.getBoolean(
            PreferenceKeys.applyToOtherProfiles,
            false,
        )

        // A missing key gives an empty set, and stale names that no longer match an entry are
        // dropped.
        val hiddenDataFields = preferences.getStringSet(PreferenceKeys.hiddenDataFields, null)
            ?.mapNotNull { field -> ProfileDataField.values().firstOrNull { it.name.equalsIgnoreCase(field) } }
            ?.toSet()
            ?: emptySet()

        val hiddenFeatureFields = preferences.getStringSet(PreferenceKeys.hiddenFeatureFields, null)
            ?.mapNotNull { field -> ProfileFeatureField.values().firstOrNull { it.name.equalsIgnoreCase(field) } }
            ?.toSet()
            ?: emptySet()

        return ProfileSettings(
            idType = defaultIdType,
            applyToOtherProfiles = applyToOtherProfiles,
            hiddenDataFields = hiddenDataFields,
            hiddenFeatureFields = hiddenFeatureFields
        )
    }

    /**
     * For example, if the data fields are A, B and WALLET, a hidden set of {A, B} becomes {A, B,
     * WALLET}, while {A} is returned unchanged. Other versions always return the settings
     * unchanged.
     */
    override fun migrateSettings(settings: ProfileSettings, migrateToVersion: Int): ProfileSettings {
        if (migrateToVersion == 1) {
            val dataFields = settings.hiddenDataFields
            // Uses entries, while the other methods use values(). Both list the same enum
            // constants.
            val allWithoutWallet = ProfileDataField.entries - ProfileDataField.WALLET
            if (dataFields.containsAll(allWithoutWallet)) {
                return settings.copy(
                    hiddenDataFields = settings.hiddenDataFields + ProfileDataField.WALLET
                )
            }
        }

        return settings
    }

    /**
     * The stored key strings differ from the property names. Changing them would orphan values
     * that were already saved, and each one is built once, on first access, with withForkPrefix.
     */
    object PreferenceKeys {
        val idType by lazy { "chatProfileTelegramIdMode".withForkPrefix() }
        val applyToOtherProfiles by lazy { "profileShowDataApplyToOtherProfiles".withForkPrefix() }
        val hiddenDataFields by lazy { "profileHiddenDataFields".withForkPrefix() }
        val hiddenFeatureFields by lazy { "profileHiddenFeatureFields".withForkPrefix() }
    }
}
