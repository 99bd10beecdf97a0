/*
 * Fixed smart folders for to-dos, turned into localized titles and descriptions through
 * ResourceManager and mapped to and from string ids by constant name.
 */
package com.dalsaLix.storage.domain.model.todo

import com.dalsaLix.core.R
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.utils.system.ResourceManager

enum class SmartFolder {
    INBOX,
    TODAY;

    fun getTitle(resourceManager: ResourceManager): String {
        return when(this) {
            INBOX -> resourceManager.getString(R.string.todo_folder_inbox)
            TODAY -> resourceManager.getString(R.string.todo_folder_today_title)
        }
    }

    fun getDescription(resourceManager: ResourceManager): String {
        return when(this) {
            // INBOX has no subtitle resource, so its description is blank.
            INBOX -> ""
            TODAY -> resourceManager.getString(R.string.todo_folder_today_subtitle)
        }
    }

    fun mapToId(): String {
        // Names are already upper-case, so TODAY gives "TODAY", which map turns back into TODAY.
        return this.name.uppercase()
    }

    companion object {
        /**
         * Returns the first constant whose name matches through equalsIgnoreCase, or null when
         * none matches.
         */
        fun map(smartFolder: String?): SmartFolder? {
            return entries.firstOrNull { it.name equalsIgnoreCase smartFolder }
        }
    }
}
