package com.dalsaLix.storage.domain.model.sync.common

/** Whether one floating action button is shown. */
data class FloatingActionButtonState(val buttonType: String, val isEnabled: Boolean)
