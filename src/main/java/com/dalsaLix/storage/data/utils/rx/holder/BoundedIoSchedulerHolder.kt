/*
 * Lazily builds one process-wide bounded I/O pool, with core and maximum size both set from the
 * CPU count and a 256-task queue.
 */
package com.dalsaLix.storage.data.utils.rx.holder

import io.reactivex.Scheduler

object BoundedIoSchedulerHolder {
    private val availableProcessorsCount = Runtime.getRuntime().availableProcessors()
    /**
     * Clamped to 3..8, so 2 CPUs give 3 threads and 12 CPUs give 8.
     */
    private val poolSize = availableProcessorsCount.coerceIn(3..8)

    private val holder: SchedulerHolder by lazy {
        SchedulerHolder(
            tag = "BoundedIoSchedulerHolder",
            threadNamePrefix = "io-bounded-",
            corePoolSize = poolSize,
            maxPoolSize = poolSize,
            queueCapacity = 256,
        )
    }

    val scheduler: Scheduler
        get() = holder.scheduler

    @JvmStatic
    fun init() = holder.init()
}
