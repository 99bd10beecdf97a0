package com.dalsaLix.storage.domain.model.sync.reactions

/** Reactions in one dialog type in the synced state: the type name and whether they show. */
class ReactionsDialogTypeState(
    val dialogType: String,
    val isEnabled: Boolean,
)
