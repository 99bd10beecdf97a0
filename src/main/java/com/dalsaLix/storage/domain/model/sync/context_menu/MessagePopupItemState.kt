package com.dalsaLix.storage.domain.model.sync.context_menu

/** Whether one item of the message menu is shown. */
data class MessagePopupItemState(val itemType: String, val isEnabled: Boolean)
