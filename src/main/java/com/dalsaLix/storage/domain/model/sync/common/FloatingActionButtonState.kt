package com.dalsaLix.storage.domain.model.sync.common

/** One floating action button in a synced state: its type name and whether it shows. */
class FloatingActionButtonState(
    val buttonType: String,
    val isEnabled: Boolean,
)
