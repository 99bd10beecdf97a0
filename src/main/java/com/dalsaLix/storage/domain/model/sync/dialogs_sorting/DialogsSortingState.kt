/*
 * Holds tab sorting states for the main and archive lists, keyed by string, and is invalid while
 * either map is null.
 */
package com.dalsaLix.storage.domain.model.sync.dialogs_sorting

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class DialogsSortingState(
    var mainTabs: Map<String, DialogsSortingTabState?>? = null,
    var archiveTabs: Map<String, DialogsSortingTabState?>? = null
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return mainTabs == null || archiveTabs == null
    }
}
