/*
 * Holds an aggregator flag and two maps of menu item states, one for the message popup and one for
 * the photo viewer, keyed by string.
 */
package com.dalsaLix.storage.domain.model.sync.context_menu

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class ContextMenuState(
    var isMessagePopupAggregatorEnabled: Boolean? = null,
    var messagePopupItems: Map<String, MessagePopupItemState?>? = null,
    var photoViewerMenuItems: Map<String, PhotoViewerMenuItemState?>? = null
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        // Any single null field makes the state invalid, but null values inside the maps do not.
        return isMessagePopupAggregatorEnabled == null || messagePopupItems == null || photoViewerMenuItems == null
    }
}
