/*
 * Groups channel, panel type and an Int-keyed template map whose entries may be null.
 */
package com.dalsaLix.storage.domain.model.sync.templates

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class TemplatesState(
    var channelId: Long? = null,
    var panelType: String? = null,
    var templates: Map<Int, TemplateState?>? = null
) : IFeatureSyncState {

    /**
     * Invalid when any of the three fields is null; an empty map passes.
     */
    override fun isNotValidState(): Boolean {
        return channelId == null
                || panelType == null
                || templates == null
    }

}
