/*
 * Reads, migrates, persists and syncs per-account chat attach alert settings: one flag for the
 * gallery camera preview and, for each dialog type, which attachment buttons are enabled.
 * readPreferences builds the settings from SharedPreferences, and migrateSettings upgrades them
 * one preferences version at a time. mapSettingsToFeatureSyncState and applyFromSync convert
 * between settings keyed by enum and sync state keyed by name, matching names case-insensitively
 * and dropping names that match no enum entry. diffSettings compares old and new settings, writes
 * the changed parts back to preferences, records them on the lazily created sync state and raises
 * shouldUpdateUI when anything changed.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType
import com.dalsaLix.fork.enums.ChatAttachAlertDialogType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.PreferencesMigrator
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertButtonSettings
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertDialogTypeSettings
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertButtonState
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertDialogTypeState
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertState
import com.dalsaLix.utils.extentions.common.withForkPrefix

import kotlin.Lazy

class ChatAttachAlertManager(currentAccount: Int) : BaseAccountSettingsManager<ChatAttachAlertSettings, ChatAttachAlertState>(currentAccount),
    SettingsSynchronizer<ChatAttachAlertSettings, ChatAttachAlertState>, PreferencesMigrator<ChatAttachAlertSettings> {

    /**
     * With N dialog types this yields N + 1 keys: the camera flag plus one enabled-buttons set per
     * dialog type.
     */
    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isGalleryCameraPreviewDisabled
    ) + ChatAttachAlertDialogType.entries.map(PreferenceKeys::enabledButtons)

    override fun readPreferences(): ChatAttachAlertSettings {
        val preferences = preferences

        val isCameraDisabled = preferences.getBoolean(PreferenceKeys.isGalleryCameraPreviewDisabled, false)

        // A stored but empty set leaves every button disabled, unlike a missing set, which falls
        // back to the dialog type's own buttons; stored names that match no button type are
        // silently dropped by mapNotNull.
        val dialogTypes = ChatAttachAlertDialogType.entries.associateWith { dialogType ->
            val enabledButtonStates = dialogType.buttons
            // stored names are matched against all button types; without a stored set the dialog type defaults apply
            val enabledButtons = preferences.getStringSet(PreferenceKeys.enabledButtons(dialogType), null)
                ?.mapNotNull { identity ->
                    ChatAttachAlertButtonType.entries.find { it.name.equalsIgnoreCase(identity) }
                }
                ?.toSet()
                ?: enabledButtonStates.toSet()

            // Every button type gets an entry under every dialog type, not only the types in
            // dialogType.buttons, so the settings map is always complete and buttons outside the
            // enabled set carry isEnabled = false.
            val buttons = ChatAttachAlertButtonType.entries.associateWith { buttonType ->
                ChatAttachAlertButtonSettings(
                    buttonType = buttonType,
                    isEnabled = buttonType in enabledButtons
                )
            }

            return@associateWith ChatAttachAlertDialogTypeSettings(
                dialogType = dialogType,
                buttons = buttons
            )
        }

        return ChatAttachAlertSettings(
            isGalleryCameraPreviewDisabled = isCameraDisabled,
            dialogTypes = dialogTypes
        )
    }

    /**
     * Null dialog or button entries are skipped, and both map levels are keyed by the enum name,
     * which is also stored inside each state object.
     */
    override fun mapSettingsToFeatureSyncState(settings: ChatAttachAlertSettings): ChatAttachAlertState = ChatAttachAlertState(
        isGalleryCameraPreviewDisabled = settings.isGalleryCameraPreviewDisabled,
        dialogTypes = settings.dialogTypes
            .mapNotNull { (_, dialogTypeSettings) ->
                dialogTypeSettings?.let {
                    val dialogTypeName = it.dialogType.name
                    dialogTypeName to ChatAttachAlertDialogTypeState(
                        dialogType = dialogTypeName,
                        buttons = it.buttons
                            .mapNotNull { (_, buttonTypeSettings) ->
                                buttonTypeSettings?.let { button ->
                                    val buttonName = button.buttonType.name
                                    buttonName to ChatAttachAlertButtonState(
                                        button = buttonName,
                                        isEnabled = button.isEnabled
                                    )
                                }
                            }
                            .toMap()
                    )
                }
            }
            .toMap()
    )

    /**
     * The camera flag is overwritten only when the sync state carries a non-null value; otherwise
     * the old value is kept.
     */
    override fun applyFromSync(oldSettings: ChatAttachAlertSettings, featureSyncState: ChatAttachAlertState): ChatAttachAlertSettings {
        val currentSettings = featureSyncState.isGalleryCameraPreviewDisabled
            ?.let { isDisabled ->
                oldSettings.setGalleryCameraPreviewDisabled(
                    isDisabled = isDisabled
                )
            }
            ?: oldSettings

        // Without synced dialog types, only the camera flag can change.
        val dialogTypes = featureSyncState.dialogTypes ?: return currentSettings

        val newDialogTypes = dialogTypes
            .mapNotNull { (_, dialogTypeState) ->
                dialogTypeState ?: return@mapNotNull null

                // Dialog type names that match no enum entry are skipped instead of failing the
                // whole sync.
                val dialogType = ChatAttachAlertDialogType.entries
                    .firstOrNull { it.name.equalsIgnoreCase(dialogTypeState.dialogType) }
                    ?: return@mapNotNull null

                // A dialog type missing from the old settings is skipped, because synced buttons
                // are layered onto existing ones and there is nothing to layer onto.
                val baseButtons = oldSettings.dialogTypes[dialogType]?.buttons
                    ?: return@mapNotNull null

                val buttons = dialogTypeState.buttons
                    .mapNotNull { (_, buttonState) ->
                        buttonState ?: return@mapNotNull null
                        // Unknown button names yield null and drop out, so a newer button sent by
                        // another client does not break the merge.
                        ChatAttachAlertButtonType.entries
                            .firstOrNull { buttonType ->
                                buttonType.name.equalsIgnoreCase(
                                    value = buttonState.button
                                )
                            }
                            ?.let { buttonType ->
                                buttonType to ChatAttachAlertButtonSettings(
                                    buttonType = buttonType,
                                    isEnabled = buttonState.isEnabled
                                )
                            }
                    }
                    .toMap()

                return@mapNotNull dialogType to ChatAttachAlertDialogTypeSettings(
                    dialogType = dialogType,
                    // synced button states override the base settings, missing ones keep their current values
                    buttons = baseButtons + buttons
                )
            }
            .toMap()

        // Only dialog types that passed every check above are handed over for merging.
        return currentSettings.mergeDialogTypes(
            map = newDialogTypes
        )
    }

    /**
     * Replaces the whole chat attach alert part of the shared sync state with the given feature
     * state.
     */
    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: ChatAttachAlertState) {
        syncState.chatAttachAlertState = featureSyncState
    }

    override fun newFeatureSyncStateInstance(): ChatAttachAlertState = ChatAttachAlertState()

    override val managerName: String = "chatAttachAlert"

    /**
     * Matches the highest case handled in migrateSettings, so raising it needs a matching new
     * branch there.
     */
    override fun getPreferencesVersion(): Int = 2

    /**
     * Every migration step is reported as synced, whatever the target version.
     */
    override fun isMigrationSynced(migrateToVersion: Int): Boolean = true

    override fun migrateSettings(settings: ChatAttachAlertSettings, migrateToVersion: Int): ChatAttachAlertSettings {
        return when (migrateToVersion) {
            // Version 1 turns on the MONEY button in the CHAT dialog only, leaving other dialog
            // types as they are.
            1 -> {
                settings.setButtonEnabled(
                    dialogType = ChatAttachAlertDialogType.CHAT,
                    buttonType = ChatAttachAlertButtonType.MONEY,
                    isEnabled = true
                )
            }

            // The outer fold threads the settings through every dialog type and the inner fold
            // through that type's filtered buttons, so each step builds on the previous result;
            // for example, a dialog type whose buttons include ARTICLE but not CHECKLIST gets only
            // ARTICLE enabled.
            2 -> {
                ChatAttachAlertDialogType
                    .entries
                    .fold(initial = settings) { currentSettings, dialogType ->
                        dialogType.buttons
                            .filter { buttonType ->
                                when (buttonType) {
                                    ChatAttachAlertButtonType.CHECKLIST,
                                    ChatAttachAlertButtonType.ARTICLE -> true

                                    else -> false
                                }
                            }
                            .fold(initial = currentSettings) { internalCurrentSettings, buttonType ->
                                internalCurrentSettings.setButtonEnabled(
                                    dialogType = dialogType,
                                    buttonType = buttonType,
                                    isEnabled = true
                                )
                            }
                    }
            }

            else -> settings
        }
    }

    override fun diffSettings(
        oldSettings: ChatAttachAlertSettings,
        newSettings: ChatAttachAlertSettings,
        stateLazy: Lazy<ChatAttachAlertState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        // The camera flag is compared on its own so it is written and reported separately from the
        // button sets.
        val oldIsGalleryCameraPreviewDisabled = oldSettings.isGalleryCameraPreviewDisabled
        val newIsGalleryCameraPreviewDisabled = newSettings.isGalleryCameraPreviewDisabled
        val isGalleryCameraPreviewDisabledChanged = oldIsGalleryCameraPreviewDisabled != newIsGalleryCameraPreviewDisabled
        if (isGalleryCameraPreviewDisabledChanged) {
            preferences.edit {
                putBoolean(
                    PreferenceKeys.isGalleryCameraPreviewDisabled,
                    newIsGalleryCameraPreviewDisabled
                )
            }

            // The lazy state is read only when something changed, so no sync state is created for
            // a no-op diff.
            stateLazy?.value?.let { state ->
                state.isGalleryCameraPreviewDisabled = newIsGalleryCameraPreviewDisabled
            }
        }
        shouldUpdateUI orAssign isGalleryCameraPreviewDisabledChanged

        // Keying by name makes the comparison and the resulting state map use the same keys as the
        // sync form.
        val oldDialogTypesMap = oldSettings.dialogTypes
            .mapKeys { (dialogType) ->
                dialogType.name
            }

        val newDialogTypesMap = newSettings.dialogTypes
            .mapKeys { (dialogType) ->
                dialogType.name
            }

        // A dialog type counts as changed when it is new or its settings differ from the old entry
        // by equality.
        val changedDialogTypesMap = newDialogTypesMap
            .filterNot { (dialogTypeName, dialogTypeSettings) ->
                dialogTypeName in oldDialogTypesMap && oldDialogTypesMap[dialogTypeName] == dialogTypeSettings
            }

        // Dialog types present only in the old settings map to null; for example, if old has CHAT
        // and new lacks it, the diff gets CHAT to null.
        val changedHiddenDialogTypesMap = oldDialogTypesMap
            .filterKeys { dialogTypeName ->
                dialogTypeName !in newDialogTypesMap
            }
            .mapValues { null }

        val dialogTypesMapDiff = changedDialogTypesMap + changedHiddenDialogTypesMap

        val isDialogTypesChanged = dialogTypesMapDiff.isNotEmpty()
        if (isDialogTypesChanged) {
            // Once any dialog type changed, every dialog type's set is rewritten, one edit per
            // type, and only enabled buttons are stored, by enum name.
            newDialogTypesMap.forEach { (_, dialogTypeSettings) ->
                preferences.edit {
                    putStringSet(
                        PreferenceKeys.enabledButtons(
                            dialogType = dialogTypeSettings.dialogType
                        ),
                        dialogTypeSettings.buttons
                            .values
                            .filter { it.isEnabled }
                            .map { it.buttonType }
                            .mapNotNull { buttonType -> buttonType?.name }
                            .toSet()
                    )
                }
            }

            // Only the diff goes to the sync state, so unchanged dialog types are left out and
            // removed ones appear as null entries.
            stateLazy?.value?.let { state ->
                state.dialogTypes = dialogTypesMapDiff.mapValues { (_, dialogType) ->
                    dialogType?.let {
                        ChatAttachAlertDialogTypeState(
                            dialogType = it.dialogType.name,
                            buttons = it.buttons
                                .mapNotNull { (_, button) ->
                                    button?.let { buttonSettings ->
                                        val buttonName = buttonSettings.buttonType.name
                                        buttonName to ChatAttachAlertButtonState(
                                            button = buttonName,
                                            isEnabled = buttonSettings.isEnabled
                                        )
                                    }
                                }
                                .toMap()
                        )
                    }
                }
            }
        }
        // The UI is flagged when the button sets changed, in addition to any earlier flag from the
        // camera setting.
        shouldUpdateUI orAssign isDialogTypesChanged
    }


    override fun onReload() {
        // no-op
    }


    override fun updateUI() {
        // no-op
    }

    /**
     * Keys are shared by readPreferences, getPreferenceKeys and diffSettings, so any change here
     * must keep all three reading and writing the same names.
     */
    object PreferenceKeys {

        /**
         * The stored key text differs from the property name; changing the text would leave values
         * saved under the old key unread.
         */
        val isGalleryCameraPreviewDisabled: String by lazy {
            "isAttachMenuCameraDisabled".withForkPrefix()
        }

        /**
         * The key embeds the enum name, so renaming a dialog type entry leaves its stored set
         * unread and the defaults apply again.
         */
        fun enabledButtons(dialogType: ChatAttachAlertDialogType): String {
            return "enabledChatAttachAlertButtons_${dialogType.name}".withForkPrefix()
        }
    }

    private companion object {

    }

}
