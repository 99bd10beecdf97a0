/*
 * Keeps to-do settings in their own preference file. The enabled flag is keyed with the current
 * environment name through withPrefix. The sort option, completed-task visibility and sync token
 * are keyed through withTgAccount. Every getter falls back to a fixed default when its key is
 * absent.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper

class ToDoPreference(
    context: Context,
    telegramGateway: TelegramGateway,
) : BasePreference(
    "ime_todo_prefs",
    telegramGateway,
    context,
), ToDoPreferenceHelper {

    companion object {
        private const val KEY_FEATURE_ENABLED = "feature_enabled"
        private const val KEY_SELECTED_SORT_OPTION = "selected_sort_tasks_option"
        private const val KEY_HIDE_COMPLETED_TASKS = "hide_completed_tasks"
        private const val KEY_SYNC_TOKEN = "sync_token"
    }

    /**
     * EnvironmentManager.environment is read on each access, so switching environments reads and
     * writes a different key. Defaults to true.
     */
    override var isFeatureEnabled: Boolean
        get() = mPref.getBoolean(
            withPrefix(EnvironmentManager.environment.name, KEY_FEATURE_ENABLED),
            true
        )
        set(value) = mPref.putBoolean(
            withPrefix(EnvironmentManager.environment.name, KEY_FEATURE_ENABLED),
            value
        )

    /**
     * The default raw name makes the non-null assertion hold when the key is absent. A stored name
     * that map does not recognise also falls back to DEFAULT_SORT_OPTION.
     */
    override var selectedSortOption: ToDoSortOption
        get() = ToDoSortOption.map(
            mPref.getString(
                withTgAccount(KEY_SELECTED_SORT_OPTION),
                AppConfiguration.ToDo.DEFAULT_SORT_OPTION.rawName,
            )!!,
        ) ?: AppConfiguration.ToDo.DEFAULT_SORT_OPTION
        set(value) = mPref.putString(withTgAccount(KEY_SELECTED_SORT_OPTION), value.rawName)

    override var hideCompletedTasks: Boolean
        get() = mPref.getBoolean(withTgAccount(KEY_HIDE_COMPLETED_TASKS), false)
        set(value) = mPref.putBoolean(withTgAccount(KEY_HIDE_COMPLETED_TASKS), value)

    /**
     * An empty string stands for "no token stored yet".
     */
    override var syncToken: String
        get() = mPref.getString(withTgAccount(KEY_SYNC_TOKEN), "") ?: ""
        set(value) = mPref.putString(withTgAccount(KEY_SYNC_TOKEN), value)
}
