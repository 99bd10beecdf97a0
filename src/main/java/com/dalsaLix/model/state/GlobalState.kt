package com.dalsaLix.model.state

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import org.telegram.messenger.R

/**
 * What a list shows instead of its rows: nothing to show yet, no connection, or an error. The
 * failures offer a retry; no recent mini apps offers to explore them. A button text of 0 means
 * no button.
 */
sealed class GlobalState(
    @RawRes val animationResId: Int,
    @StringRes val titleResId: Int,
    @StringRes val buttonTextResId: Int
) {
    object NoInternet : GlobalState(R.raw.fork_empty_state, R.string.common_error_no_internet, R.string.global_state_retry)

    object Unexpected : GlobalState(R.raw.fork_empty_state, R.string.common_error_unexpected, R.string.global_state_retry)

    sealed class Empty(@StringRes titleResId: Int, @StringRes buttonTextResId: Int = 0) :
        GlobalState(R.raw.fork_empty_state, titleResId, buttonTextResId) {
        object Common : Empty(R.string.global_state_empty_common)
        object RecentMiniApps : Empty(R.string.global_state_empty_recent_mini_apps, R.string.global_state_explore_mini_apps)
        object ToDoTasks : Empty(R.string.global_state_empty_todo_tasks)
    }
}
