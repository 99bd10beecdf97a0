/*
 * Holds a camera-preview flag and per-dialog-type states, and is invalid while either field is
 * null, whatever the map holds.
 */
package com.dalsaLix.storage.domain.model.sync.chat_attach_alert

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class ChatAttachAlertState(
    var isGalleryCameraPreviewDisabled: Boolean? = null,
    var dialogTypes: Map<String, ChatAttachAlertDialogTypeState?>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return isGalleryCameraPreviewDisabled == null || dialogTypes == null
    }
}
