/*
 * Holds an immutable recent-dialogs configuration: a master switch, an archived-dialogs flag,
 * enable maps for dialog types and badges, and tracked dialogs keyed by id. Each mutator copies
 * the affected map, edits the copy and returns a new instance through copy, so callers must keep
 * the returned value. Dialog entries are stamped with now() when added or pinned, and that stamp
 * drives trimming and list order. Lookups treat a missing key as disabled or unpinned.
 */
package com.dalsaLix.fork.model.settings.recent_dialogs

import com.dalsaLix.fork.enums.RecentDialogType
import com.dalsaLix.fork.enums.RecentDialogsBadgeType
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.storage.data.utils.extentions.removeAll
import com.dalsaLix.storage.data.utils.extentions.now

data class RecentDialogsSettings(
    val isSettingsEnabled: Boolean,
    val shouldSaveArchivedDialogs: Boolean,
    val dialogTypes: Map<RecentDialogType, RecentDialogTypeSettings>,
    val badges: Map<RecentDialogsBadgeType, RecentDialogsBadgeTypeSettings>,
    val recentDialogs: Map<Long, RecentDialogSettings>,
) : ISettings {

    fun setSettingsEnabled(enabled: Boolean) = copy(isSettingsEnabled = enabled)
    fun toggleSettingsEnabled() = setSettingsEnabled(!isSettingsEnabled)

    fun setShouldSaveArchivedDialogs(shouldSave: Boolean) = copy(shouldSaveArchivedDialogs = shouldSave)
    fun toggleShouldSaveArchivedDialogs() = setShouldSaveArchivedDialogs(!shouldSaveArchivedDialogs)

    // Enables all types when none is enabled, otherwise disables all of them
    fun toggleAllDialogTypesEnabled(): RecentDialogsSettings {
        val enable = dialogTypes.none { it.value.isEnabled }
        // Only values of keys already present are replaced during the loop, so the map's structure
        // never changes while its keys are iterated.
        val dialogTypes = dialogTypes.toMutableMap()
        for (dialogType in dialogTypes.keys) {
            dialogTypes[dialogType]?.let { dialogTypes[dialogType] = it.setEnabled(enable) }
        }
        return copy(dialogTypes = dialogTypes.toMap())
    }

    fun toggleDialogTypeEnabled(dialogType: RecentDialogType): RecentDialogsSettings {
        val dialogTypes = dialogTypes.toMutableMap()
        // An absent type leaves the map as it is; no entry is created.
        dialogTypes[dialogType]?.toggleEnabled()?.let { dialogTypes[dialogType] = it }
        return copy(dialogTypes = dialogTypes.toMap())
    }

    /**
     * On duplicate keys the entries from map win, so merging {A:on} into {A:off, B:off} gives
     * {A:on, B:off}.
     */
    fun mergeDialogTypes(map: Map<RecentDialogType, RecentDialogTypeSettings>): RecentDialogsSettings = copy(dialogTypes = dialogTypes + map)

    // Enables all badges when none is enabled, otherwise disables all of them
    fun toggleAllBadgesEnabled(): RecentDialogsSettings {
        val enable = badges.none { it.value.isEnabled }
        val badges = badges.toMutableMap()
        for (badge in badges.keys) {
            badges[badge]?.let { badges[badge] = it.setEnabled(enable) }
        }
        return copy(badges = badges.toMap())
    }

    fun setDialogPinned(id: Long, pinned: Boolean): RecentDialogsSettings {
        val recentDialogs = recentDialogs.toMutableMap()
        // Pinning or unpinning also restamps the dialog, moving it to the top of its group in
        // getDialogsList; an unknown id changes nothing.
        recentDialogs[id]?.copy(creationDate = now(), isPinned = pinned)?.let { recentDialogs[id] = it }
        return copy(recentDialogs = recentDialogs.toMap())
    }

    fun toggleBadgeEnabled(badge: RecentDialogsBadgeType): RecentDialogsSettings {
        val badges = badges.toMutableMap()
        badges[badge]?.toggleEnabled()?.let { badges[badge] = it }
        return copy(badges = badges.toMap())
    }

    fun addOrUpdateUnpinnedDialog(id: Long): RecentDialogsSettings {
        val recentDialogs = recentDialogs.toMutableMap()
        // A new id gets a fresh instance; an existing entry keeps its pin state and only its
        // creationDate is refreshed.
        recentDialogs[id] = (recentDialogs[id] ?: RecentDialogSettings.newInstance(id)).copy(creationDate = now())
        return copy(recentDialogs = recentDialogs.toMap())
    }

    fun removeAllUnpinnedDialogs(): RecentDialogsSettings {
        val recentDialogs = recentDialogs.toMutableMap()
        // Removing through the entries view deletes from the map itself.
        recentDialogs.entries.removeIf { !it.value.isPinned }
        return copy(recentDialogs = recentDialogs.toMap())
    }

    fun removeDialog(id: Long): RecentDialogsSettings {
        val recentDialogs = recentDialogs.toMutableMap()
        recentDialogs.remove(id)
        return copy(recentDialogs = recentDialogs.toMap())
    }

    // Keeps only the 25 most recent unpinned dialogs
    fun removeExcessUnpinnedDialogs(): RecentDialogsSettings {
        // The check counts pinned dialogs too, but only unpinned ones are removed below, so the
        // total may stay above 25.
        if (recentDialogs.size <= 25) return this

        val recentDialogs = recentDialogs.toMutableMap()
        // With 30 unpinned dialogs, sorting newest first and dropping 25 leaves the 5 oldest ids
        // to delete; with 25 or fewer unpinned, the list is empty.
        val excessDialogIds = recentDialogs.values
            .filter { !it.isPinned }
            .sortedByDescending { it.creationDate }
            .drop(25)
            .map { it.dialogId }
        recentDialogs.removeAll(excessDialogIds)
        return copy(recentDialogs = recentDialogs.toMap())
    }

    fun mergeBadges(map: Map<RecentDialogsBadgeType, RecentDialogsBadgeTypeSettings>): RecentDialogsSettings = copy(badges = badges + map)

    fun isDialogTypeEnabled(dialogType: RecentDialogType) = dialogTypes[dialogType]?.isEnabled ?: false
    fun isAnyDialogTypeEnabled() = dialogTypes.any { it.value.isEnabled }
    fun getEnabledDialogTypesCount() = dialogTypes.count { it.value.isEnabled }
    fun getTotalDialogTypesCount() = dialogTypes.count()
    /**
     * Returns the dialogType stored in each enabled value, in natural order, rather than the map
     * keys.
     */
    fun getEnabledDialogTypes() = dialogTypes.filter { it.value.isEnabled }
        .map { it.value.dialogType }
        .sorted()

    fun isBadgeEnabled(badge: RecentDialogsBadgeType) = badges[badge]?.isEnabled ?: false
    fun isAnyBadgeEnabled() = badges.any { it.value.isEnabled }
    fun getEnabledBadgesCount() = badges.count { it.value.isEnabled }
    fun getTotalBadgesCount() = badges.count()


    fun isDialogPinned(id: Long) = recentDialogs[id]?.isPinned ?: false

    /**
     * Pinned dialogs come first, then unpinned; each group is ordered from newest creationDate to
     * oldest.
     */
    fun getDialogsList() = recentDialogs
        .map { it.value }
        .sortedWith(compareByDescending<RecentDialogSettings> { it.isPinned }.thenByDescending { it.creationDate })
}
