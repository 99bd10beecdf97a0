package com.dalsaLix.storage.domain.model.sync.context_menu

/** One menu item in the synced state: its type name and whether it shows. */
class MessagePopupItemState(
    val itemType: String,
    val isEnabled: Boolean,
)
