/*
 * Carries optional text for a dialog's title, message and two buttons, each defaulting to null.
 */
package com.dalsaLix.model.dialog

data class DialogModel(
    val title: String? = null,
    val message: String? = null,
    val negativeButtonText: String? = null,
    val positiveButtonText: String? = null
)
