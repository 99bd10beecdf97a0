package com.dalsaLix.fork.manager.base

import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * A manager whose settings are synced with the remote state, as one feature part St of SyncState.
 */
interface SettingsSynchronizer<S : ISettings, St : IFeatureSyncState> {
    /** An empty part, filled by diffSettings with the changed fields only. */
    fun newFeatureSyncStateInstance(): St

    /** The whole settings as a part. */
    fun mapSettingsToFeatureSyncState(settings: S): St

    /** Puts the part into its field of syncState. */
    fun mergeWithSyncState(syncState: SyncState, featureSyncState: St)

    /** The settings with the non-null fields of a remote part applied. */
    fun applyFromSync(oldSettings: S, featureSyncState: St): S
}
