package com.dalsaLix.storage.data.network.interceptor.integrity

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// Watches one protected request for stalls. At 5s it dumps every thread
// involved in the stall (who holds the request lock and who waits on it);
// if the request is still stuck at 2min total, it is reported as a hang.
private const val STALL_MS = 5_000L // first stack dump: something is plainly wrong
/**
 * 5_000 + 115_000 = 120_000ms.
 */
private const val STALL_REPEAT_MS = 115_000L // second look: 5s + 115s = 2min total
internal const val REQUEST_STEP_LOCK = "request lock"

internal class IntegrityStallWatch(private val path: String) {
	private val startedAtNanos = System.nanoTime()
	/**
	 * Captured at construction, so the watch must be created on the thread that runs the request;
	 * onHang reports this thread's stack.
	 */
	private val waiter = Thread.currentThread()
	private val finished = AtomicBoolean(false)
	/**
	 * Shared by stop() and onHang(), so at most one error is reported per request, whichever comes
	 * first.
	 */
	private val reported = AtomicBoolean(false)

	@Volatile private var stalled = false

	// What the request is currently waiting for; reported with every stall.
	@Volatile var step: String = REQUEST_STEP_LOCK

	private val pendingStall = timer.schedule(
		{ onStall() },
		STALL_MS,
		TimeUnit.MILLISECONDS,
	)
	@Volatile private var pendingHang: Future<*>? = null

	fun stop(failure: Throwable? = null) {
		// Idempotent: only the first call cancels, logs and reports.
		if (!finished.compareAndSet(false, true)) return
		// false: a stall dump already running on the timer thread is not interrupted.
		pendingStall.cancel(false)
		pendingHang?.cancel(false)
		// A request that never stalled logs nothing.
		if (!stalled) return

		val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos)
		when (failure) {
			null -> if (StorageGateway.isLogsEnabled) {
				Timber.d("[Integrity] stall | $path went on after ${elapsedMs}ms at $step")
			}
			else -> {
				if (StorageGateway.isLogsEnabled) {
					Timber.d("[Integrity] stall | $path failed after ${elapsedMs}ms at $step: $failure")
				}
				// An interrupted caller is not a failure of the protection.
				// A protection failing after a stall is exactly the bug to catch.
				if (!isCancellation(failure) && reported.compareAndSet(false, true)) {
					Timber.e(
						IntegrityFailedAfterStallException(
							"protected request $path failed at $step after a stall",
							failure,
						),
					)
				}
			}
		}
	}

	// 5s: dump the threads and watch. If it is still stuck at 2min total, the
	// call is a hang, not a hiccup — say so then too, while it is happening.
	private fun onStall() {
		// stop() may have run after this task was already taken off the queue.
		if (finished.get()) return
		stalled = true
		pendingHang = timer.schedule({ onHang() }, STALL_REPEAT_MS, TimeUnit.MILLISECONDS)
		// stop() may have run before pendingHang was set; cancel it here so a
		// finished request leaves no 115s timer behind.
		if (finished.get()) pendingHang?.cancel(false)
		dumpThreads(where = "stuck at $step for ${STALL_MS}ms")
	}

	// 2min: not a hiccup. Report it with the stack trace of the thread that is
	// actually stuck.
	private fun onHang() {
		if (finished.get() || !reported.compareAndSet(false, true)) return

		// Read once, so the message and the choice of stack agree even if step changes meanwhile.
		val stuckAt = step
		dumpThreads(where = "still stuck at $stuckAt after ${STALL_MS + STALL_REPEAT_MS}ms")
		Timber.e(
			IntegrityHangException("protected request $path stuck at $stuckAt for over 120s")
				.apply {
					// While waiting for the request lock, the holder's stack is the
					// one that matters; otherwise the waiter's own.
					val stuckOn =
						if (stuckAt == REQUEST_STEP_LOCK) IntegrityRuntimeStore.requestLockHolder else null
					// If the lock was released in the meantime the holder is null and the waiter's
					// stack is used.
					stackTrace = (stuckOn ?: waiter).stackTrace
				},
		)
	}

	// Logs the request lock state and the stacks of the threads involved in the stall.
	private fun dumpThreads(where: String) {
		// Skips the costly all-threads snapshot when nothing would be logged.
		if (!StorageGateway.isLogsEnabled) return

		val holder = IntegrityRuntimeStore.requestLockHolder
		Timber.d(
			"[Integrity] stall | $path $where | " +
				"$REQUEST_STEP_LOCK held by ${holder?.name}, " +
				"${IntegrityRuntimeStore.requestLock.queueLength} waiting",
		)

		Thread.getAllStackTraces()
			.filter { (thread, stack) -> thread === waiter || thread === holder || isInvolved(thread, stack) }
			.forEach { (thread, stack) ->
				if (StorageGateway.isLogsEnabled) {
					Timber.d(
						"[Integrity] stall | ${thread.name} ${thread.state}\n" +
							stack.take(30).joinToString("\n") { "    at $it" },
					)
				}
			}
	}

	private fun isInvolved(thread: Thread, stack: Array<StackTraceElement>): Boolean {
		// The current (timer) thread is not involved; rescue threads and threads
		// running code of the integrity package are.
		if (thread == Thread.currentThread()) return false
		if (thread.name.startsWith("io-rescue-")) return true
		return stack.any { it.className.startsWith(INTEGRITY_PACKAGE) }
	}

	private fun isCancellation(failure: Throwable): Boolean =
		generateSequence(failure) { it.cause }.take(10).any { it is InterruptedException }

	private class IntegrityFailedAfterStallException(message: String, cause: Throwable) :
		IllegalStateException(message, cause)

	private class IntegrityHangException(message: String) : IllegalStateException(message)

	companion object {
		/**
		 * One daemon thread, so it never keeps the process alive. removeOnCancelPolicy drops
		 * cancelled timers from the queue, so finished requests leave no queued tasks behind.
		 */
		private val timer = ScheduledThreadPoolExecutor(1) { r ->
			Thread(r, "integrity-stall-watch").apply { isDaemon = true }
		}.apply { removeOnCancelPolicy = true }

		/**
		 * The package of this class, used as a prefix match on stack frames.
		 */
		private val INTEGRITY_PACKAGE =
			IntegrityStallWatch::class.java.name.substringBeforeLast('.')
	}
}
