/*
 * Bundles an icon, texts, an item list of any element type and two button labels for a details
 * dialog; all fields are required.
 */
package com.dalsaLix.model.dialog

data class ItemsDetailsDialogModel(
    val icon: Int,
    val title: String,
    val description: CharSequence,
    val items: List<*>,
    val buttonText: String,
    val negativeButtonText: String,
    val isCloseIconVisible: Boolean
)
