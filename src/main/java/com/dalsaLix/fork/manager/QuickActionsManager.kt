/*
 * Keeps per-account quick-action settings for message gestures in preferences and in the sync
 * state, separately for own and other messages. Each side has a map from gesture to action and a
 * set of disabled gestures. readPreferences builds settings from stored enum names, falling back
 * to each gesture's default action and to DISABLED_BY_DEFAULT. diffSettings writes back only the
 * parts that differ and mirrors them into the sync state. mapSettingsToFeatureSyncState and
 * applyFromSync convert between the enum-based settings and the string-based sync state.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.enums.MessageGestureType
import com.dalsaLix.fork.enums.MessageQuickAction
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.quick_actions.QuickActionsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.quick_actions.QuickActionsState
import com.dalsaLix.utils.extentions.common.withForkPrefix

class QuickActionsManager(managerId: Int) : BaseAccountSettingsManager<QuickActionsSettings, QuickActionsState>(managerId),
    SettingsSynchronizer<QuickActionsSettings, QuickActionsState> {

    /**
     * Each key joins an owner word ("own" or "other") and, for actions, the gesture's enum name,
     * then passes the result through withForkPrefix. For example, an own-message action key is
     * "quickAction_own_" followed by the gesture name.
     */
    object PreferenceKeys {
        fun action(gesture: MessageGestureType, isOwn: Boolean) =
            "quickAction_${ownerName(isOwn)}_${gesture.name}".withForkPrefix()

        fun disabledGestures(isOwn: Boolean) =
            "quickActionsDisabled_${ownerName(isOwn)}".withForkPrefix()

        private fun ownerName(isOwn: Boolean) = if (isOwn) "own" else "other"
    }

    companion object {
        /**
         * Used only when no disabled-gesture set has ever been stored for a side. It holds every
         * gesture whose isEnabledByDefault is false.
         */
        private val DISABLED_BY_DEFAULT = MessageGestureType.entries.filter { !it.isEnabledByDefault }.toSet()
    }

    override fun onReload() {
    }

    override fun diffSettings(
        oldSettings: QuickActionsSettings,
        newSettings: QuickActionsSettings,
        stateLazy: Lazy<QuickActionsState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // The four parts are compared and saved independently. stateLazy is only read inside a
        // changed branch, so the sync state is not created when nothing differs. orAssign only ORs
        // into shouldUpdateUI, so an earlier true is never cleared.
        val ownActionsChanged = oldSettings.ownActions != newSettings.ownActions
        if (ownActionsChanged) {
            saveActions(newSettings.ownActions, isOwn = true)
            stateLazy?.value?.ownActions = newSettings.ownActions.mapToSync()
        }
        shouldUpdateUI.orAssign(ownActionsChanged)

        val otherActionsChanged = oldSettings.otherActions != newSettings.otherActions
        if (otherActionsChanged) {
            saveActions(newSettings.otherActions, isOwn = false)
            stateLazy?.value?.otherActions = newSettings.otherActions.mapToSync()
        }
        shouldUpdateUI.orAssign(otherActionsChanged)

        val disabledOwnGesturesChanged = oldSettings.disabledOwnGestures != newSettings.disabledOwnGestures
        if (disabledOwnGesturesChanged) {
            val gestures = newSettings.disabledOwnGestures
            // The whole set is rewritten. An empty set is stored as empty, which readPreferences
            // keeps apart from a missing key: a missing key falls back to defaults.
            preferences.edit { putStringSet(PreferenceKeys.disabledGestures(isOwn = true), gestures.map(MessageGestureType::name).toSet()) }
            stateLazy?.value?.disabledOwnGestures = gestures.map(MessageGestureType::name)
        }
        shouldUpdateUI.orAssign(disabledOwnGesturesChanged)

        val disabledOtherGesturesChanged = oldSettings.disabledOtherGestures != newSettings.disabledOtherGestures
        if (disabledOtherGesturesChanged) {
            val gestures = newSettings.disabledOtherGestures
            preferences.edit { putStringSet(PreferenceKeys.disabledGestures(isOwn = false), gestures.map(MessageGestureType::name).toSet()) }
            stateLazy?.value?.disabledOtherGestures = gestures.map(MessageGestureType::name)
        }
        shouldUpdateUI.orAssign(disabledOtherGesturesChanged)
    }

    /**
     * A null string set means the key was never saved. Stored names are matched to gestures
     * ignoring case, and names that match no entry are dropped.
     */
    override fun readPreferences(): QuickActionsSettings =
        QuickActionsSettings(
            ownActions = readActions(isOwn = true),
            otherActions = readActions(isOwn = false),
            disabledOwnGestures = preferences
                .getStringSet(PreferenceKeys.disabledGestures(isOwn = true), null)
                ?.mapNotNull { value -> MessageGestureType.entries.firstOrNull { it.name equalsIgnoreCase value } }
                ?.toSet()
                ?: DISABLED_BY_DEFAULT,
            disabledOtherGestures = preferences
                .getStringSet(PreferenceKeys.disabledGestures(isOwn = false), null)
                ?.mapNotNull { value -> MessageGestureType.entries.firstOrNull { it.name equalsIgnoreCase value } }
                ?.toSet()
                ?: DISABLED_BY_DEFAULT,
        )

    override val managerName: String =
        "quickActions"

    /**
     * Lists every key this manager writes: two disabled-gesture keys plus two action keys per
     * gesture. With N gestures that gives 2 + 2N keys.
     */
    override fun getPreferenceKeys(): List<String> =
        listOf(
            PreferenceKeys.disabledGestures(isOwn = true),
            PreferenceKeys.disabledGestures(isOwn = false),
        ) + MessageGestureType.entries.flatMap {
            listOf(
                PreferenceKeys.action(it, isOwn = true),
                PreferenceKeys.action(it, isOwn = false),
            )
        }

    override fun newFeatureSyncStateInstance(): QuickActionsState =
        QuickActionsState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: QuickActionsState) {
        syncState.quickActionsState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: QuickActionsSettings): QuickActionsState =
        QuickActionsState(
            ownActions = settings.ownActions.mapToSync(),
            otherActions = settings.otherActions.mapToSync(),
            disabledOwnGestures = settings.disabledOwnGestures.map(MessageGestureType::name),
            disabledOtherGestures = settings.disabledOtherGestures.map(MessageGestureType::name),
        )

    /**
     * Each null field in the sync state keeps the old value, and each non-null field replaces that
     * part completely. For action maps, a gesture missing from the synced map gets its
     * defaultAction rather than its old action. Disabled-gesture names that match no gesture are
     * dropped.
     */
    override fun applyFromSync(
        oldSettings: QuickActionsSettings,
        featureSyncState: QuickActionsState,
    ): QuickActionsSettings {
        return oldSettings.run {
            featureSyncState.ownActions?.let {
                copy(ownActions = mapFromSync(it))
            } ?: this
        } .run {
            featureSyncState.otherActions?.let {
                copy(otherActions = mapFromSync(it))
            } ?: this
        } .run {
            featureSyncState.disabledOwnGestures?.let {
                copy(disabledOwnGestures = it.mapNotNull { gesture -> MessageGestureType.entries.firstOrNull { it.name equalsIgnoreCase gesture } }.toSet())
            } ?: this
        } .run {
            featureSyncState.disabledOtherGestures?.let {
                copy(disabledOtherGestures = it.mapNotNull { gesture -> MessageGestureType.entries.firstOrNull { it.name equalsIgnoreCase gesture } }.toSet())
            } ?: this
        }
    }

    override fun updateUI() {
    }

    /**
     * Every gesture gets an entry. A missing key or a stored name that matches no action, compared
     * ignoring case, yields gesture.defaultAction.
     */
    private fun readActions(isOwn: Boolean): Map<MessageGestureType, MessageQuickAction> =
        MessageGestureType.entries.associateWith { gesture ->
            preferences.getString(PreferenceKeys.action(gesture, isOwn), null)
                ?.run {
                    MessageQuickAction.entries.firstOrNull { it.name equalsIgnoreCase this }
                        ?: gesture.defaultAction
                }
                ?: gesture.defaultAction
        }

    /**
     * Opens one preferences edit per map entry. Gestures absent from the map keep whatever value
     * is already stored.
     */
    private fun saveActions(actions: Map<MessageGestureType, MessageQuickAction>, isOwn: Boolean) {
        actions.forEach {
            preferences.edit { putString(PreferenceKeys.action(it.key, isOwn), it.value.name) }
        }
    }

    /**
     * The gesture is looked up by its exact enum name as the map key, while the action value is
     * matched ignoring case. The result always covers every gesture.
     */
    private fun mapFromSync(map: Map<String, String>): Map<MessageGestureType, MessageQuickAction> =
        MessageGestureType.entries.associateWith { gesture ->
            map[gesture.name]?.run {
                MessageQuickAction.entries.firstOrNull { it.name equalsIgnoreCase this }
                    ?: gesture.defaultAction
            } ?: gesture.defaultAction
        }

    /**
     * Inverse of mapFromSync: gesture and action enum names become the string key and value.
     */
    private fun Map<MessageGestureType, MessageQuickAction>.mapToSync(): Map<String, String> =
        entries.associate { it.key.name to it.value.name }
}
