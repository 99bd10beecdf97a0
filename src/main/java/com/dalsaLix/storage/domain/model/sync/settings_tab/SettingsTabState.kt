/*
 * Holds synced settings tab items keyed by string; invalid only while the map is null.
 */
package com.dalsaLix.storage.domain.model.sync.settings_tab

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class SettingsTabState(
    var items: Map<String, SettingsTabItemState?>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean = items == null

}
