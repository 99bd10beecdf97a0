/*
 * Holds the drawer header visibility flags, the title and subtitle type strings, a holiday type
 * and an items map whose star projections leave its keys and values untyped.
 */
package com.dalsaLix.storage.domain.model.sync.drawer

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class DrawerState(
    var isHeaderTitleVisible: Boolean? = null,
    var headerTitleType: String? = null,
    var isHeaderSubtitleVisible: Boolean? = null,
    var headerSubtitleType: String? = null,
    var isHeaderUserAvatarVisible: Boolean? = null,
    var isHeaderArchiveButtonVisible: Boolean? = null,
    var holidayType: String? = null,
    var items: Map<*, *>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        // All eight fields must be set for a valid state, so a single null, such as holidayType
        // alone, makes this return true.
        return isHeaderTitleVisible == null || headerTitleType == null ||
                isHeaderSubtitleVisible == null || headerSubtitleType == null ||
                isHeaderUserAvatarVisible == null || isHeaderArchiveButtonVisible == null ||
                holidayType == null || items == null
    }
}
