package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.domain.model.todo.ToDoSortOption

/**
 * To-do settings, kept in shared preferences.
 */
interface ToDoPreferenceHelper : BasePreferenceHelper {
    var isFeatureEnabled: Boolean

    var selectedSortOption: ToDoSortOption

    var hideCompletedTasks: Boolean

    var syncToken: String
}
