/*
 * Five IErrorStatus constants plus an extension that turns an ErrorModel's status into a localized
 * string through ResourceManager. Callers pass the error and, optionally, the folder whose name
 * fills the participant message.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.R
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.utils.system.ResourceManager

enum class ToDoErrorStatus : IErrorStatus {
    TASK_CREATION_LIMIT_EXCEEDED,
    FOLDER_CREATION_LIMIT_EXCEEDED,
    FOLDER_NOT_FOUND,
    INVITE_LINK_NOT_ACTIVE,
    ALREADY_FOLDER_PARTICIPANT;


    companion object {

        /**
         * The receiver constant plays no part; the result depends only on error.status. The two
         * creation-limit constants get null, so callers must supply their own fallback. Because
         * the extension lives in the companion, callers need the companion in scope, for example
         * by importing it.
         */
        fun ToDoErrorStatus.getLocalizedError(
            resourceManager: ResourceManager,
            error: ErrorModel,
            folder: ToDoFolder?
        ): String? {
            // Any status other than the three matched constants, including one from another enum,
            // falls through to null.
            return when (error.status) {
                ToDoErrorStatus.FOLDER_NOT_FOUND -> resourceManager.getString(R.string.todo_folder_not_found)
                ToDoErrorStatus.INVITE_LINK_NOT_ACTIVE -> resourceManager.getString(R.string.todo_invite_link_not_active)
                // A null folder becomes an empty name through orEmpty, so the message is still
                // formatted, with a blank name.
                ToDoErrorStatus.ALREADY_FOLDER_PARTICIPANT -> resourceManager.getString(
                    R.string.todo_already_folder_participant,
                    folder?.name.orEmpty()
                )
                else -> null
            }
        }
    }
}
