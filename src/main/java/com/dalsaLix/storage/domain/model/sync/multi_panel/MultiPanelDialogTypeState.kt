/*
 * Immutable per-dialog-type record mapping button keys to non-null integers.
 */
package com.dalsaLix.storage.domain.model.sync.multi_panel

class MultiPanelDialogTypeState(
    val dialogType: String,
    val buttons: Map<String, Int>,
)
