package com.solrivia.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Awaits all children of [scope]'s job. It keeps joining until no children
 * are left or [timeoutMs] has elapsed. It returns at once if [scope] has no job.
 */
internal suspend fun drainReports(
        scope: CoroutineScope,
        timeoutMs: Long,
) {
    val parent = scope.coroutineContext[Job] ?: return
    // On timeout this returns normally, and unfinished children keep running.
    withTimeoutOrNull(timeoutMs) {
        while (true) {
            // Snapshot the children, then loop again, because children started during the joins
            // are not in this list.
            val children = parent.children.toList()
            if (children.isEmpty()) return@withTimeoutOrNull
            for (c in children) c.join()
        }
    }
}
