/*
 * Keeps one account's dialog sorting settings in SharedPreferences and converts them to and from
 * the sync state. readPreferences builds a DialogsSortingSettings snapshot from the stored keys,
 * filling in defaults. mapSettingsToFeatureSyncState turns that snapshot into DialogsSortingState
 * maps keyed by name, and applyFromSync folds an incoming state back into a snapshot. diffSettings
 * compares two snapshots, writes only what changed, fills the lazily created sync state with
 * changed and removed tabs, and reports through shouldUpdateUI whether updateUI should post the
 * dialog filters notification. Every stored key is built by PreferenceKeys, so reading and writing
 * use the same names.
 */
package com.dalsaLix.fork.manager

import android.content.SharedPreferences
import com.dalsaLix.fork.enums.DialogsSortingTabType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings
import com.dalsaLix.fork.model.settings.dialogs_sorting.DialogsSortingSettings
import com.dalsaLix.fork.model.settings.dialogs_sorting.DialogsSortingTabSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.common.FloatingActionButtonState
import com.dalsaLix.storage.domain.model.sync.dialogs_sorting.DialogsSortingState
import com.dalsaLix.storage.domain.model.sync.dialogs_sorting.DialogsSortingTabState
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.utils.extentions.common.withForkPrefix
import kotlin.Lazy
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * Bound to a single account id, which is passed to the base manager; the same class acts as its
 * own SettingsSynchronizer for the dialogs sorting part of the sync state.
 */
class DialogsSortingManager(accountId : Int) : BaseAccountSettingsManager<DialogsSortingSettings, DialogsSortingState>(accountId),SettingsSynchronizer<DialogsSortingSettings, DialogsSortingState>{

    /**
     * Resolved through Koin on first use; in this class it only supplies the default for the two
     * on/off toggles.
     */
    private val preferenceHelper: PreferenceHelper by inject()

    override val managerName: String = "dialogsSorting"

    /**
     * Two global toggles plus three keys for each entry of DialogsSortingTabType, covering main
     * and archive tabs alike; with four tab types this gives 2 + 3 × 4 = 14 keys.
     */
    override fun getPreferenceKeys(): List<String>
        {
            return listOf(
                    PreferenceKeys.isEnabledInMain,
                    PreferenceKeys.isEnabledInArchive
            ) + DialogsSortingTabType.entries.flatMap { type ->
                listOf(
                        PreferenceKeys.isTabEnabled(type),
                        PreferenceKeys.tabPosition(type),
                        PreferenceKeys.enabledTabButtons(type)
                )
            }
        }

    override fun readPreferences(): DialogsSortingSettings {
        // Reads the preferences property once into a local so every lookup below uses the same
        // instance.
        val preferences = preferences
        // Defaults to 0 when the version was never stored.
        val telegramDatabaseDeployVersion = preferences.getInt(PreferenceKeys.telegramDatabaseDeployVersion, 0)

        // Stored value if present, otherwise the default from the preference helper
        val isEnabledInMain = if (preferences.contains(PreferenceKeys.isEnabledInMain)) {
            // The false fallback is never reached, because contains was checked first; an
            // explicitly stored false is kept rather than replaced by the helper default.
            preferences.getBoolean(PreferenceKeys.isEnabledInMain, false)
        } else {
            preferenceHelper.isDialogsSortingEnabledByDefault
        }

        val isEnabledInArchive = if (preferences.contains(PreferenceKeys.isEnabledInArchive)) {
            preferences.getBoolean(PreferenceKeys.isEnabledInArchive, false)
        } else {
            preferenceHelper.isDialogsSortingEnabledByDefault
        }

        // Main and archive get their own set of tab types from getSortingFilters, so each map
        // holds only the tabs valid for that list.
        val mainTabsSettings = readTabsSettings(false,preferences)
        val archiveTabsSettings = readTabsSettings(true,preferences)

        return DialogsSortingSettings(
                telegramDatabaseDeployVersion = telegramDatabaseDeployVersion,
                isEnabledInMain = isEnabledInMain,
                isEnabledInArchive = isEnabledInArchive,
                mainTabs = mainTabsSettings,
                archiveTabs = archiveTabsSettings
        )
    }

    private fun readTabsSettings(isArchive : Boolean, preferences: SharedPreferences): Map<DialogsSortingTabType, DialogsSortingTabSettings> {
        // Every tab type returned by getSortingFilters becomes a key, so a tab with nothing stored
        // still appears with its defaults.
        return DialogsSortingTabType.getSortingFilters(isArchive).associateWith { filter ->

            val isVisible = preferences.getBoolean(
                    PreferenceKeys.isTabEnabled(filter),
                    filter.isEnabledByDefault
            )

            // With nothing stored, the order falls back to groupOrdinal() of the tab type.
            val position = preferences.getInt(
                    PreferenceKeys.tabPosition(filter),
                    filter.groupOrdinal()
            )

            // Stored names are matched case-insensitively and unknown names are dropped. Only a
            // missing set falls back to the tab's own floatingActionButtonType. A stored set that
            // is empty, or whose names all fail to match, yields no enabled button.
            val enabledButtons = preferences.getStringSet(PreferenceKeys.enabledTabButtons(filter), null)?.mapNotNull { name->
                    FloatingActionButtonType.values().find { it.name.equalsIgnoreCase(name) }
            }?.toSet() ?: setOf(filter.floatingActionButtonType)

            DialogsSortingTabSettings(
                    tabType = filter,
                    isEnabled = isVisible,
                    order = position,
                    buttons = FloatingActionButtonType.entries.associateWith { buttonType ->
                        FloatingActionButtonSettings(
                                buttonType = buttonType,
                                isEnabled = enabledButtons.contains(buttonType)
                        )
                    }
            )

        }
    }

    /**
     * A fresh state object that diffSettings later fills through stateLazy.
     */
    override fun newFeatureSyncStateInstance() = DialogsSortingState()

    override fun mergeWithSyncState(syncState: SyncState,
                                    featureSyncState: DialogsSortingState) {
        // Replaces the whole dialogs sorting slot of the shared sync state with this feature's
        // state.
        syncState.dialogsSortingState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: DialogsSortingSettings): DialogsSortingState {
        // Keys become enum names, the form the sync state uses; applyFromSync matches them back to
        // enum constants without regard to case.
        val mainTabState = settings.mainTabs.mapNotNull {
            val tab = it.value ?: return@mapNotNull null
            tab.tabType.name to DialogsSortingTabState(
                    tabType = tab.tabType.name,
                    order = tab.order,
                    isEnabled = tab.isEnabled,
                    buttons = tab.buttons.mapNotNull button@ {
                        val button = it.value ?: return@button null
                        button.buttonType.name to FloatingActionButtonState(button.buttonType.name, button.isEnabled)
                    }.toMap()
            )
        }.toMap()
        // Same conversion as for the main tabs, applied to the archive tabs.
        val archiveTabState = settings.archiveTabs.mapNotNull {
            val tab = it.value ?: return@mapNotNull null
            tab.tabType.name to DialogsSortingTabState(
                    tabType = tab.tabType.name,
                    order = tab.order,
                    isEnabled = tab.isEnabled,
                    buttons = tab.buttons.mapNotNull button@ {
                        val button = it.value ?: return@button null
                        button.buttonType.name to FloatingActionButtonState(button.buttonType.name, button.isEnabled)
                    }.toMap()
            )
        }.toMap()
        return DialogsSortingState(
                mainTabs = mainTabState,
                archiveTabs = archiveTabState
        )
    }

    override fun applyFromSync(oldSettings: DialogsSortingSettings,
                               featureSyncState: DialogsSortingState): DialogsSortingSettings {
        // The result of the main merge feeds into the archive merge, so both sides end up in the
        // returned snapshot.
        var newSettings = oldSettings
        // A null mainTabs in the sync state leaves the main side of the settings unchanged.
        newSettings = featureSyncState.mainTabs?.let {
            newSettings.mergeTabs(false, it.mapNotNull {
                val tabState = it.value ?: return@mapNotNull null
                // Entries whose name matches no tab type are skipped.
                val tab = DialogsSortingTabType.values().find { type ->
                    type.name.equalsIgnoreCase(tabState.tabType)
                } ?: return@mapNotNull null
                // Tabs the old settings lack on this side are skipped too, so sync can only update
                // tabs that already exist locally.
                val currentValue = oldSettings.mainTabs[tab] ?: return@mapNotNull null
                // In map plus, the right side wins. Buttons absent from the sync state keep their
                // current value: current {A on, B off} with sync {B on} gives {A on, B on}.
                val newButtons = currentValue.buttons + tabState.buttons.mapNotNull {
                    val buttonState = it.value ?: return@mapNotNull null
                    val button = FloatingActionButtonType.values().find { type ->
                        type.name.equalsIgnoreCase(buttonState.buttonType)
                    } ?: return@mapNotNull null

                    return@mapNotNull button to FloatingActionButtonSettings(button, buttonState.isEnabled)
                }.toMap()
                // Order and visibility are taken entirely from the sync state; only the buttons
                // are merged with the current values.
                return@mapNotNull tab to DialogsSortingTabSettings(
                        tabType = tab,
                        order = tabState.order,
                        isEnabled = tabState.isEnabled,
                        buttons = newButtons
                )
            }.toMap())
        } ?: newSettings
        // Same merge for the archive side, looking up current tabs in oldSettings.archiveTabs.
        newSettings = featureSyncState.archiveTabs?.let {
            newSettings.mergeTabs(true, it.mapNotNull {
                val tabState = it.value ?: return@mapNotNull null
                val tab = DialogsSortingTabType.values().find { type ->
                    type.name.equalsIgnoreCase(tabState.tabType)
                } ?: return@mapNotNull null
                val currentValue = oldSettings.archiveTabs[tab] ?: return@mapNotNull null
                val newButtons = currentValue.buttons + tabState.buttons.mapNotNull {
                    val buttonState = it.value ?: return@mapNotNull null
                    val button = FloatingActionButtonType.values().find { type ->
                        type.name.equalsIgnoreCase(buttonState.buttonType)
                    } ?: return@mapNotNull null

                    return@mapNotNull button to FloatingActionButtonSettings(button, buttonState.isEnabled)
                }.toMap()
                return@mapNotNull tab to DialogsSortingTabSettings(
                        tabType = tab,
                        order = tabState.order,
                        isEnabled = tabState.isEnabled,
                        buttons = newButtons
                )
            }.toMap())
        } ?: newSettings
        return newSettings
    }

    override fun diffSettings(oldSettings: DialogsSortingSettings,
                              newSettings: DialogsSortingSettings,
                              stateLazy: Lazy<DialogsSortingState?>?,
                              shouldUpdateUI: BooleanWrapper) {
        // The deploy version is persisted when it changes but never marks the UI for an update.
        if (oldSettings.telegramDatabaseDeployVersion != newSettings.telegramDatabaseDeployVersion) {
            preferences.edit().putInt(PreferenceKeys.telegramDatabaseDeployVersion, newSettings.telegramDatabaseDeployVersion).apply()
        }

        // Each toggle is written only when it differs, and any change asks for a UI update.
        val isEnabledInMainChanged = oldSettings.isEnabledInMain != newSettings.isEnabledInMain
        if (isEnabledInMainChanged) {
            preferences.edit().putBoolean(PreferenceKeys.isEnabledInMain, newSettings.isEnabledInMain).apply()
        }
        shouldUpdateUI.orAssign(isEnabledInMainChanged)

        val isEnabledInArchiveChanged = oldSettings.isEnabledInArchive != newSettings.isEnabledInArchive
        if (isEnabledInArchiveChanged) {
            preferences.edit().putBoolean(PreferenceKeys.isEnabledInArchive, newSettings.isEnabledInArchive).apply()
        }
        shouldUpdateUI.orAssign(isEnabledInArchiveChanged)

        // Keyed by enum name so the diff result can go straight into the name-keyed sync state.
        val oldMainTabs = oldSettings.mainTabs.mapKeys { it.key.name }
        val newMainTabs = newSettings.mainTabs.mapKeys { it.key.name }
        // Tabs that were added or changed
        val changedMainTabs = newMainTabs.filter { (key, value) ->
            !(oldMainTabs.containsKey(key) && oldMainTabs[key] == value)
        }
        // Tabs missing from the new settings are sent to sync as null
        val removedMainTabs = oldMainTabs.filterKeys { !newMainTabs.containsKey(it) }.mapValues { null }
        // For example, old {A, B} and new {A', C} give changed {A', C} and removed {B: null}. If
        // both are empty, nothing is saved and no sync entry is produced.
        val mainTabsChanged = if (changedMainTabs.isEmpty() && removedMainTabs.isEmpty()) {
            false
        } else {
            // Only changed tabs are written to preferences; keys of removed tabs stay as they are
            // in storage.
            saveTabSettings(changedMainTabs.values)
            // The lazy state is created only once something has changed. When stateLazy or its
            // value is null, sync is skipped but the preferences are still saved.
            stateLazy?.value?.let { syncState ->
                syncState.mainTabs = (changedMainTabs + removedMainTabs).mapValues { (_, tab) ->
                    tab?.let {
                        DialogsSortingTabState(
                                tabType = it.tabType.name,
                                order = it.order,
                                isEnabled = it.isEnabled,
                                buttons = it.buttons.mapNotNull button@ { entry ->
                                    val button = entry.value ?: return@button null
                                    button.buttonType.name to FloatingActionButtonState(button.buttonType.name, button.isEnabled)
                                }.toMap()
                        )
                    }
                }
            }
            true
        }
        shouldUpdateUI.orAssign(mainTabsChanged)

        // Same diff, save and sync steps as for the main tabs, applied to the archive tabs.
        val oldArchiveTabs = oldSettings.archiveTabs.mapKeys { it.key.name }
        val newArchiveTabs = newSettings.archiveTabs.mapKeys { it.key.name }
        val changedArchiveTabs = newArchiveTabs.filter { (key, value) ->
            !(oldArchiveTabs.containsKey(key) && oldArchiveTabs[key] == value)
        }
        val removedArchiveTabs = oldArchiveTabs.filterKeys { !newArchiveTabs.containsKey(it) }.mapValues { null }
        val archiveTabsChanged = if (changedArchiveTabs.isEmpty() && removedArchiveTabs.isEmpty()) {
            false
        } else {
            saveTabSettings(changedArchiveTabs.values)
            stateLazy?.value?.let { syncState ->
                syncState.archiveTabs = (changedArchiveTabs + removedArchiveTabs).mapValues { (_, tab) ->
                    tab?.let {
                        DialogsSortingTabState(
                                tabType = it.tabType.name,
                                order = it.order,
                                isEnabled = it.isEnabled,
                                buttons = it.buttons.mapNotNull button@ { entry ->
                                    val button = entry.value ?: return@button null
                                    button.buttonType.name to FloatingActionButtonState(button.buttonType.name, button.isEnabled)
                                }.toMap()
                        )
                    }
                }
            }
            true
        }
        shouldUpdateUI.orAssign(archiveTabsChanged)
    }

    /**
     * All tabs are written through one editor with a single apply, which updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    private fun saveTabSettings(tabs : Iterable<DialogsSortingTabSettings>) {
        val editor = preferences.edit()
        tabs.forEach {
            editor.putBoolean(PreferenceKeys.isTabEnabled(it.tabType),it.isEnabled)
            editor.putInt(PreferenceKeys.tabPosition(it.tabType),it.order)
            // Only the names of enabled buttons are stored, which is the form readTabsSettings
            // parses back.
            editor.putStringSet(
                    PreferenceKeys.enabledTabButtons(it.tabType),
                    it.buttons.values.filter { it.isEnabled }.map { it.buttonType }.mapNotNull { it?.name }.toSet()
            )
        }
        editor.apply()
    }

    override fun updateUI() {
        // Posted through the account's notification center so that observers of dialog filters
        // refresh.
        notificationCenter.postNotificationName(NotificationCenter.dialogFiltersUpdated)
    }

    override fun onReload() {
        // Nothing to do here
    }

    companion object

    /**
     * Each key string is built once on first access. The per-tab keys embed the enum constant's
     * name, so renaming a constant detaches it from its stored values.
     */
    object PreferenceKeys{

        val telegramDatabaseDeployVersion   by lazy { "SortingFilters_DeployVersion".withForkPrefix() }
        /**
         * Unlike the other keys, this one is not passed through withForkPrefix.
         */
        val isEnabledInMain                 by lazy { "sortingChatsEnabled" }
        val isEnabledInArchive              by lazy { "archiveSorting".withForkPrefix() }

        fun tabPosition(sortingFilter: DialogsSortingTabType) = "sortingTab_${sortingFilter.name}_position".withForkPrefix()
        fun isTabEnabled(sortingFilter: DialogsSortingTabType) = "sortingTab_${sortingFilter.name}_enabled".withForkPrefix()
        fun enabledTabButtons(sortingFilter: DialogsSortingTabType) = "sortingTab_${sortingFilter.name}_selectedFabs".withForkPrefix()

    }

}
