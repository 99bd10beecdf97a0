package com.dalsaLix.storage.domain.model.sync.context_menu

/** Whether one item of the photo viewer menu is shown. */
data class PhotoViewerMenuItemState(val itemType: String, val isEnabled: Boolean)
