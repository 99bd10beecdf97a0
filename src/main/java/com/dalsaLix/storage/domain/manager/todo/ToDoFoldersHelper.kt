/*
 * Holds one process-wide mutable folder count that starts at zero; @JvmStatic lets Java code reach
 * it as a static member.
 */
package com.dalsaLix.storage.domain.manager.todo

object ToDoFoldersHelper {
    @JvmStatic
    var currentFolderCount = 0
}
