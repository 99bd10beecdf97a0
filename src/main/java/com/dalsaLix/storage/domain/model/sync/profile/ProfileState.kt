/*
 * Holds a profile's synced settings, all nullable so a partly filled state can exist;
 * isNotValidState reports true when any of the four fields is still null.
 */
package com.dalsaLix.storage.domain.model.sync.profile

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class ProfileState(
    var idType: String? = null,
    var applyToOtherProfiles: Boolean? = null,
    var hiddenDataFields: List<String>? = null,
    var hiddenFeatureFields: List<String>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return idType == null ||
            applyToOtherProfiles == null ||
            hiddenDataFields == null ||
            hiddenFeatureFields == null
    }
}
