/*
 * Wraps a ThreadPoolExecutor with a bounded queue in an RxJava Scheduler. The executor is created
 * when the holder is constructed, while the Scheduler wrapper is built lazily on first access to
 * scheduler or on init(). Once maxPoolSize threads are busy and queueCapacity tasks are waiting,
 * each further task is logged and rejected with RejectedExecutionException. Threads are named
 * daemons, and their uncaught exceptions are only logged.
 */
package com.dalsaLix.storage.data.utils.rx.holder

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import timber.log.Timber

class SchedulerHolder(
    private val tag: String,
    private val threadNamePrefix: String,
    private val corePoolSize: Int,
    private val maxPoolSize: Int,
    private val queueCapacity: Int,
) {

    private val isInitialized = AtomicBoolean()
    /**
     * This bound drives both rejection and growth: the executor starts threads beyond corePoolSize
     * only when the queue is full.
     */
    private val queue = LinkedBlockingQueue<Runnable>(queueCapacity)

    private val rawExecutor: ThreadPoolExecutor = run {
        ioExecutor().apply {
            // Lets even core threads end after 60 seconds idle, so an unused pool holds no
            // threads.
            allowCoreThreadTimeOut(true)
        }
    }

    val scheduler: Scheduler by lazy { Schedulers.from(rawExecutor) }

    fun init() {
        // compareAndSet lets only the first call log; reading scheduler forces the lazy wrapper to
        // be built.
        if (isInitialized.compareAndSet(false, true)) {
            scheduler
            Timber.d("[$tag] initialized, pool size: $corePoolSize-$maxPoolSize, queue: $queueCapacity")
        }
    }

    private fun ioExecutor(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            corePoolSize,
            maxPoolSize,
            60L, TimeUnit.SECONDS,
            queue,
            createFactory("${threadNamePrefix}"),
            MonitoredAbortPolicy()
        )
    }

    private inner class MonitoredAbortPolicy : RejectedExecutionHandler {
        private val rejectedCount = AtomicInteger(0)

        /**
         * Logs pool state with a running rejection count, then throws so that the submitting call
         * fails rather than the task being dropped silently.
         */
        override fun rejectedExecution(runnable: Runnable, executor: ThreadPoolExecutor) {
            val count = rejectedCount.incrementAndGet()
            Timber.d(
                "[$tag] Task rejected (#$count): " +
                        "pool: ${executor.poolSize}/${executor.maximumPoolSize}, " +
                        "active: ${executor.activeCount}, " +
                        "queue: ${executor.queue.size}/$queueCapacity, " +
                        "completed: ${executor.completedTaskCount}"
            )
            throw RejectedExecutionException(
                "[$tag] thread pool overloaded " +
                        "(pool: ${executor.poolSize}, queue: ${executor.queue.size}/$queueCapacity)"
            )
        }
    }

    private fun createFactory(name: String): ThreadFactory {
        // Each factory has its own counter, so thread names run prefix1, prefix2 and so on, for
        // example io-bounded-1.
        val threadId = java.util.concurrent.atomic.AtomicInteger(1)
        return ThreadFactory { runnable ->
            Thread(runnable, "$name${threadId.getAndIncrement()}").apply {
                // Daemon threads do not keep the JVM from exiting.
                isDaemon = true
                priority = Thread.NORM_PRIORITY
                uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
                    Timber.d("[$tag] Uncaught exception in thread '${t.name}': ${e.message}")
                }
            }
        }
    }

    companion object
}
