package com.dalsaLix.fork.manager

import androidx.core.content.edit
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.translations.DialogTranslationSettings
import com.dalsaLix.fork.model.settings.translations.TranslationsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.locale.db.dao.main.DialogTranslationsDao
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.translations.DialogTranslationState
import com.dalsaLix.storage.domain.model.sync.translations.TranslationsState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * Where the translate actions show (preferences), and each dialog's automatic translation (table).
 */
class TranslationsManager(accountSlot: Int) :
    BaseAccountSettingsManager<TranslationsSettings, TranslationsState>(accountSlot),
    DatabaseReader<TranslationsSettings>, SettingsSynchronizer<TranslationsSettings, TranslationsState> {

    override val managerName: String = "translations"

    private val dao: DialogTranslationsDao by inject()

    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isMessageButtonVisible,
        PreferenceKeys.isSendMenuOptionVisible,
        PreferenceKeys.isBotHelpOptionVisible,
    )

    override fun onReload() = Unit

    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.updateInterfaces, 0)
    }

    override fun readPreferences() = TranslationsSettings(
        isMessageButtonVisible = preferences.getBoolean(PreferenceKeys.isMessageButtonVisible, true),
        isSendMenuOptionVisible = preferences.getBoolean(PreferenceKeys.isSendMenuOptionVisible, true),
        isBotHelpOptionVisible = preferences.getBoolean(PreferenceKeys.isBotHelpOptionVisible, true),
        dialogsTranslations = emptyMap(),
    )

    override fun readDatabase(settings: TranslationsSettings): TranslationsSettings {
        val rows = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
        return settings.copy(dialogsTranslations = rows.associate { it.dialogId to it.mapToDomain() })
    }

    override fun clearDatabase() {
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
    }

    override fun diffSettings(
        oldSettings: TranslationsSettings,
        newSettings: TranslationsSettings,
        stateLazy: Lazy<TranslationsState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        if (oldSettings.isMessageButtonVisible != newSettings.isMessageButtonVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isMessageButtonVisible, newSettings.isMessageButtonVisible) }
            stateLazy?.value?.isMessageButtonVisible = newSettings.isMessageButtonVisible
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isSendMenuOptionVisible != newSettings.isSendMenuOptionVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isSendMenuOptionVisible, newSettings.isSendMenuOptionVisible) }
            stateLazy?.value?.isSendMenuOptionVisible = newSettings.isSendMenuOptionVisible
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isBotHelpOptionVisible != newSettings.isBotHelpOptionVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isBotHelpOptionVisible, newSettings.isBotHelpOptionVisible) }
            stateLazy?.value?.isBotHelpOptionVisible = newSettings.isBotHelpOptionVisible
            shouldUpdateUI.orAssign(true)
        }

        val old = oldSettings.dialogsTranslations
        val new = newSettings.dialogsTranslations
        val changed = new.filter { old[it.key] != it.value }
        val removed = old.keys - new.keys
        if (changed.isEmpty() && removed.isEmpty()) return

        val userId = userId
        runOnBackground {
            if (removed.isNotEmpty()) {
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery(
                        "DELETE FROM ${dao.getTableName()} WHERE userId = ? AND ${dao.getSubPrimaryKey()} IN (${removed.joinToString { "?" }})",
                        arrayOf<Any>(userId, *removed.toTypedArray()),
                    )
                )
            }
            dao.insertOrReplace(changed.values.map { it.mapToDb(userId) })
        }
        stateLazy?.value?.dialogsTranslations = changed.mapValues { it.value.mapToState() } + removed.associateWith { null }
        shouldUpdateUI.orAssign(true)
    }

    private fun DialogTranslationSettings.mapToState() = DialogTranslationState(
        dialogId = dialogId,
        isIncomingTranslationEnabled = isIncomingTranslationEnabled,
        incomingTargetLangCode = incomingTargetLangCode,
        isOutgoingTranslationEnabled = isOutgoingTranslationEnabled,
        outgoingTargetLangCode = outgoingTargetLangCode,
    )

    override fun newFeatureSyncStateInstance() = TranslationsState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: TranslationsState) {
        syncState.translationsState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: TranslationsSettings) = TranslationsState(
        isMessageButtonVisible = settings.isMessageButtonVisible,
        isSendMenuOptionVisible = settings.isSendMenuOptionVisible,
        isBotHelpOptionVisible = settings.isBotHelpOptionVisible,
        dialogsTranslations = settings.dialogsTranslations.mapValues { it.value.mapToState() },
    )

    /** A null field keeps the local value; a remote dialog map replaces the local one. */
    override fun applyFromSync(oldSettings: TranslationsSettings, featureSyncState: TranslationsState) = oldSettings.copy(
        isMessageButtonVisible = featureSyncState.isMessageButtonVisible ?: oldSettings.isMessageButtonVisible,
        isSendMenuOptionVisible = featureSyncState.isSendMenuOptionVisible ?: oldSettings.isSendMenuOptionVisible,
        isBotHelpOptionVisible = featureSyncState.isBotHelpOptionVisible ?: oldSettings.isBotHelpOptionVisible,
        dialogsTranslations = featureSyncState.dialogsTranslations?.let { dialogs ->
            dialogs.mapNotNull { (_, state) ->
                state?.let {
                    it.dialogId to DialogTranslationSettings(
                        dialogId = it.dialogId,
                        isIncomingTranslationEnabled = it.isIncomingTranslationEnabled,
                        incomingTargetLangCode = it.incomingTargetLangCode,
                        isOutgoingTranslationEnabled = it.isOutgoingTranslationEnabled,
                        outgoingTargetLangCode = it.outgoingTargetLangCode,
                    )
                }
            }.toMap()
        } ?: oldSettings.dialogsTranslations,
    )

    object PreferenceKeys {
        val isMessageButtonVisible by lazy { "translationsMessageButtonVisible".withForkPrefix() }
        val isSendMenuOptionVisible by lazy { "translationsSendMenuOptionVisible".withForkPrefix() }
        val isBotHelpOptionVisible by lazy { "translationsBotHelpOptionVisible".withForkPrefix() }
    }
}
