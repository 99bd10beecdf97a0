package com.dalsaLix.model.dialog

/** A dialog with one text field. */
data class EditTextDialogModel(
    val title: String,
    val hint: String,
    val cancelButtonText: String,
    val positiveButtonText: String,
)
