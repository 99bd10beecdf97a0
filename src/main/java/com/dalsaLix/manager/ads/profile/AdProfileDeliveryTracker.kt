package com.dalsaLix.manager.ads.profile

/**
 * Holds groups of sent events until the batches that carry them are reported as delivered, then
 * hands back the callbacks of the groups that completed.
 */
class AdProfileDeliveryTracker {

    private class PendingGroup(var remaining: Int, val onDelivered: () -> Unit)

    private val groups = LinkedHashMap<Long, PendingGroup>()

    /**
     * Waits for [count] deliveries in [groupId] before [onDelivered] is returned. Non-positive
     * counts are ignored; registering the same group again replaces it.
     */
    @Synchronized
    fun register(groupId: Long, count: Int, onDelivered: () -> Unit) {
        if (count <= 0) return
        /**
         * Replacing a group drops its earlier callback without returning it.
         */
        groups[groupId] = PendingGroup(count, onDelivered)
    }

    /**
     * Applies a batch result, counting the deliveries per group, and returns the callbacks whose
     * groups completed. Unknown groups are skipped.
     */
    @Synchronized
    fun onBatchResult(deliveredPerGroup: Map<Long, Int>, success: Boolean): List<() -> Unit> {
        val completed = mutableListOf<() -> Unit>()
        deliveredPerGroup.forEach { (groupId, delivered) ->
            val group = groups[groupId] ?: return@forEach
            // A failed batch removes the whole group, so later successful results for it are
            // skipped as unknown and its callback is never returned.
            if (!success) {
                // A failed batch drops its groups without a callback.
                groups.remove(groupId)
                return@forEach
            }
            group.remaining -= delivered
            // Over-delivery still completes the group; with 3 remaining and 5 delivered, remaining
            // becomes -2.
            if (group.remaining <= 0) {
                groups.remove(groupId)
                completed += group.onDelivered
            }
        }
        // Callbacks are returned rather than invoked, so they never run while this object's
        // monitor is held.
        return completed
    }

    /** Drops all pending groups. */
    @Synchronized
    fun clear() {
        groups.clear()
    }

    val pendingCount: Int @Synchronized get() = groups.size
}
