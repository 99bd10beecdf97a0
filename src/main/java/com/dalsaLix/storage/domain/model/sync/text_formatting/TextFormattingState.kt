/*
 * Holds a nullable panel type and a nullable String-keyed map of formatting items.
 */
package com.dalsaLix.storage.domain.model.sync.text_formatting

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class TextFormattingState(
    var panelType: String? = null,
    var items: Map<String, FormattingItemState?>? = null
) : IFeatureSyncState {

    /**
     * Invalid only when both are null; either one set alone passes.
     */
    override fun isNotValidState(): Boolean {
        return panelType == null && items == null
    }

}
