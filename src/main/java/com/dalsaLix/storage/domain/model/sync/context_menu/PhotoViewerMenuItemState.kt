package com.dalsaLix.storage.domain.model.sync.context_menu

/** One menu item in the synced state: its type name and whether it shows. */
class PhotoViewerMenuItemState(
    val itemType: String,
    val isEnabled: Boolean,
)
