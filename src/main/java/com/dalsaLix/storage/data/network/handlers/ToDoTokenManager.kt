package com.dalsaLix.storage.data.network.handlers

import com.dalsaLix.storage.data.network.api.own.ToDoApi
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.GetToDoSyncTokenResponse
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import kotlinx.serialization.json.decodeFromJsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * To-Do sync token manager.
 *
 * Concurrency-safe bootstrap with mutex-like behaviour via Subjects:
 * - First concurrent call triggers a single request;
 * - Others subscribe to the same result via PublishSubject.
 */
object ToDoTokenManager : KoinComponent {
    private val toDoApi: ToDoApi by inject()
    private val toDoPreferenceHelper: ToDoPreferenceHelper by inject()
    private val schedulers: SchedulersProvider by inject()

    private val subscriptions = CompositeDisposable()
    private val preferenceLock = Any() // синхронизация чтения/записи в prefs

    @Volatile private var isRefreshing = false

    // Один сабжект на всех ожидающих
    @Volatile private var refreshSubject: PublishSubject<Unit>? = null

    /**
     * Get a sync token.
     *
     * Uses PublishSubject to avoid creating a new request for each concurrent subscriber.
     */
    fun getValidToken(): Observable<String> {
        // 0) Fast path: read from preferences (thread-safe)
        val cached = readSyncToken()
        // An empty stored token counts as absent, so it falls through to a network refresh instead
        // of being returned.
        if (cached.isNotEmpty()) {
            return Observable.just(cached)
        }

        // 1) Slow path with single in-flight refresh
        synchronized(this) {
            // Only the caller that finds no refresh running starts the request; later callers join
            // the same subject until resetRefresh clears the flag.
            return if (!isRefreshing) {
                isRefreshing = true
                // The subject is set under the lock before the request starts, so a joining caller
                // finds it rather than making its own.
                val subject = refreshSubject ?: PublishSubject.create<Unit>().also { refreshSubject = it }

                // The map step stores the token in preferences before onRefreshSuccess signals, so
                // every waiter reads the new value.
                toDoApi.getSyncToken()
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.ui())
                    .map(::parseSyncToken)
                    .observeOn(schedulers.io())
                    .subscribe(
                        { token -> onRefreshSuccess(subject, token) },
                        { throwable -> onRefreshError(subject, throwable) }
                    ).autoDispose(subscriptions)

                // first ends each waiter after the first signal, or on completion, and passes a
                // refresh failure on as an error.
                subject.first(Unit).toObservable()
                    .flatMap { waitForRefresh(it) }
            } else {
                // Refresh is already in-flight - join the same subject
                val subject = refreshSubject ?: PublishSubject.create<Unit>().also { refreshSubject = it }
                subject.first(Unit).toObservable()
                    .flatMap { waitForRefresh(it) }
            }
        }
    }

    /**
     * A non-success response, a null payload, a decode failure or a missing token all end in the
     * RuntimeException, which reaches onRefreshError.
     */
    private fun parseSyncToken(response: ApiBaseResponse<*>): String {
        val tokenResponse = try {
            if (response.isSuccess) {
                response.payload?.let {
                    JsonHelper.globalJson.decodeFromJsonElement<GetToDoSyncTokenResponse?>(it)
                }
            } else null
        } catch (e: Exception) {
            timberErr(e)
            null
        }

        return tokenResponse?.token?.also(::writeSyncToken) ?: throw RuntimeException("No token in payload")
    }

    /**
     * The Unit signal carries no token; the value is re-read from preferences, where
     * parseSyncToken wrote it.
     */
    private fun waitForRefresh(refreshedToken: Unit): Observable<String> {
        // After refresh finished, read token
        return Observable.just(readSyncToken())
    }

    private fun onRefreshSuccess(subject: PublishSubject<Unit>, token: String) {
        subject.onNext(Unit) // сигнализируем ожидающим
        subject.onComplete()

        resetRefresh()
    }

    /**
     * Every waiter gets the same error, and the reset lets the next call try again.
     */
    private fun onRefreshError(subject: PublishSubject<Unit>, error: Throwable) {
        subject.onError(error)

        resetRefresh()
    }

    private fun resetRefresh() {
        synchronized(this) {
            isRefreshing = false
            refreshSubject = null
        }
    }

    // === Thread-safe prefs access ===

    /**
     * Read sync token (guarded).
     */
    fun readSyncToken(): String {
        // This lock is separate from the refresh lock, so the fast path never waits on a running
        // refresh.
        return synchronized(preferenceLock) {
            toDoPreferenceHelper.syncToken
        }
    }

    /**
     * Write sync token (guarded).
     */
    fun writeSyncToken(token: String) {
        synchronized(preferenceLock) {
            toDoPreferenceHelper.syncToken = token
        }
    }

    @JvmStatic
    fun onDestroy() {
        // clear disposes any running request but keeps the container usable, so later refreshes
        // can still be added to it.
        synchronized(this) {
            subscriptions.clear()
            resetRefresh()
        }
    }
}
