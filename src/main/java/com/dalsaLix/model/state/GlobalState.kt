package com.dalsaLix.model.state

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import org.telegram.messenger.R

/**
 * What a list shows instead of its rows: nothing to show yet, no connection, or an error. The two
 * failures offer a retry.
 */
sealed class GlobalState(
    @RawRes val animationResId: Int,
    @StringRes val titleResId: Int,
    val isRetryAvailable: Boolean
) {
    object NoInternet : GlobalState(R.raw.fork_empty_state, R.string.common_error_no_internet, true)

    object Unexpected : GlobalState(R.raw.fork_empty_state, R.string.common_error_unexpected, true)

    sealed class Empty(@StringRes titleResId: Int) : GlobalState(R.raw.fork_empty_state, titleResId, false) {
        object Common : Empty(R.string.global_state_empty_common)
        object RecentMiniApps : Empty(R.string.global_state_empty_recent_mini_apps)
        object ToDoTasks : Empty(R.string.global_state_empty_todo_tasks)
    }
}
