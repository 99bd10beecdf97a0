/*
 * Record for one dialog; newInstance sets only the id, with an empty name, zero creation date and
 * unpinned.
 */
package com.dalsaLix.fork.model.settings.recent_dialogs

data class RecentDialogSettings(

    val dialogId: Long,

    val userName: String,

    val creationDate: Long,

    val isPinned: Boolean

) {

    companion object {

        fun newInstance(dialogId: Long): RecentDialogSettings {

            return RecentDialogSettings(dialogId, "", 0, false)

        }

    }

}
