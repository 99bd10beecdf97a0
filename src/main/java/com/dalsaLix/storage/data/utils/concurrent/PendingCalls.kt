package com.dalsaLix.storage.data.utils.concurrent

/**
 * Bounded queue of tasks kept until the calls are settled. Tasks beyond the capacity
 * are counted as dropped instead of being queued.
 */
class PendingCalls(private val capacity: Int) {
    private val pending = ArrayList<Any?>()
    private val keys = HashSet<Any?>()
    private var dropped = 0

    @Volatile
    var isSettled = false
        private set

    /** Queues the task while unsettled; a non-null key already queued is skipped. Returns false once settled */
    fun deferIfUnsettled(task: Any?, key: Any? = null): Boolean {
        // Fast path that skips the lock once settled; the check is repeated inside the lock
        // because drain may settle in between.
        if (isSettled) return false
        synchronized(pending) {
            if (isSettled) return false
            // A duplicate key returns true without queuing or counting a drop; keys stay reserved
            // until settling.
            if (key != null && !keys.add(key)) return true
            if (pending.size < capacity) pending.add(task) else dropped++
            return true
        }
    }

    /** Executes and returns the number of dropped tasks  */
    fun drain(deliver: (Any?) -> Unit): Int {
        while (true) {
            val snapshot = synchronized(pending) {
                if (pending.isEmpty()) {
                    // Settled is set under the same lock as the empty check, so no task can slip
                    // in after the final batch.
                    isSettled = true
                    keys.clear()
                    return dropped
                }
                // Delivering a copy outside the lock lets tasks queued during delivery run in the
                // next round.
                pending.toList().also { pending.clear() }
            }
            snapshot.forEach { deliver(it) }
        }
    }
}
