/*
 * Carries the account, dialog id and display labels describing one chat export.
 */
package com.dalsaLix.ui.export.progress

data class ExportInfoTable(
    val account: Int,
    val dialogId: Long,
    val chatName: CharSequence,
    val format: CharSequence,
    val fromLabel: CharSequence,
    val toLabel: CharSequence,
)
