// Stand-in for the CAS mediation SDK's task handler: jobs run on the main thread or a background
// executor, now or after a delay, and a posted job can be cancelled.
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** A job that can be posted and cancelled. */
open class CASJob(private val block: Runnable? = null) : Runnable {
    @Volatile
    var isCancelled = false
        private set

    override fun run() {
        block?.run()
    }

    fun cancelJob() {
        isCancelled = true
    }
}

/** The SDK's event chain that several ad units share. */
class CASEvent

object CASHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor { Thread(it, "CAS.IO").apply { isDaemon = true } }

    private fun wrap(job: Runnable): CASJob = job as? CASJob ?: CASJob(job)

    /** Runs the job now, on this thread. */
    @JvmStatic
    fun work(job: Runnable) {
        job.run()
    }

    @JvmStatic
    fun post(job: Runnable): CASJob = post(0, job)

    @JvmStatic
    fun post(delay: Int, job: Runnable): CASJob = main(delay, job)

    @JvmStatic
    fun main(job: Runnable): CASJob = main(0, job)

    @JvmStatic
    fun main(delay: Int, job: Runnable): CASJob {
        val casJob = wrap(job)
        val run = Runnable { if (!casJob.isCancelled) casJob.run() }
        mainHandler.postDelayed(run, delay.coerceAtLeast(0).toLong())
        return casJob
    }

    @JvmStatic
    fun postIO(job: Runnable) {
        io.execute(job)
    }
}
