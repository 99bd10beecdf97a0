/*
 * Holds one small pool for critical work: one core thread, growing to two only once its 32-slot
 * queue is full.
 */
package com.dalsaLix.storage.data.utils.rx.holder

import io.reactivex.Scheduler

/**
 * [SchedulerHolder] instance for critical tasks
 */
object CriticalSchedulerHolder {
    private val holder = SchedulerHolder(
        tag = "CriticalSchedulerHolder",
        threadNamePrefix = "io-rescue-",
        corePoolSize = 1,
        maxPoolSize = 2,
        queueCapacity = 32
    )

    val scheduler: Scheduler
        get() = holder.scheduler
}
