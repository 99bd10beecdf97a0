package com.dalsaLix.storage.domain.model.sync.reactions

/** Whether reactions are on in one kind of dialog. */
data class ReactionsDialogTypeState(
    val dialogType: String,
    val isEnabled: Boolean,
)

typealias ReactionsDialogTypeJson = ReactionsDialogTypeState

/** A dialog type's id as synced. */
typealias ReactionsDialogTypeIdJson = String
