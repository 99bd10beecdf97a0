/*
 * Holds a list dialog's texts and items; no field has a default, so nulls must be passed
 * explicitly.
 */
package com.dalsaLix.model.dialog

data class ListDialogModel(
    val title: String?,
    val subtitle: String?,
    val message: String?,
    val items: List<*>,
    val negativeButtonText: String?,
    val positiveButtonText: String?
)
