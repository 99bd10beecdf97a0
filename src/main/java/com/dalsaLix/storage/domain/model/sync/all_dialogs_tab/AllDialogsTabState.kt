/*
 * Holds two flags and a map of button states keyed by string, and counts as invalid until all
 * three fields are set.
 */
package com.dalsaLix.storage.domain.model.sync.all_dialogs_tab

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.storage.domain.model.sync.common.FloatingActionButtonState

class AllDialogsTabState(
    var isSettingsEnabled: Boolean? = null,
    var isIconEnabled: Boolean? = null,
    var buttons: Map<String, FloatingActionButtonState?>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        // Null map entries and an empty map still pass, because only the field references are
        // checked.
        return isSettingsEnabled == null || isIconEnabled == null || buttons == null
    }
}
