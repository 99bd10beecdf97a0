package com.dalsaLix.storage.domain.utils.extensions

import com.dalsaLix.storage.data.network.handlers.ToDoTokenManager
import com.dalsaLix.storage.data.network.model.error.SyncTokenRequiredException
import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/** Maps the data of each success; errors and loading pass unchanged. */
inline fun <T, R> Observable<Result<T>>.mapSuccess(crossinline transform: (T) -> R): Observable<Result<R>> =
    map { result ->
        when (result) {
            is Result.Success -> Result.success(transform(result.data))
            is Result.Error -> Result.error(result.error)
            Result.Loading -> Result.loading()
        }
    }

fun <T> Observable<T>.wrapAsResult(): Observable<Result<T>> = map { Result.success(it) }

fun <T> Single<T>.wrapAsResult(): Single<Result<T>> = map { Result.success(it) }

/**
 * Resubscribes up to count times, delay apart, when the stream fails with an error of type ofType;
 * any other error, or the last one, ends the stream.
 */
fun <T> Observable<T>.retryAdvanced(
    count: Int,
    delay: Long,
    timeUnit: TimeUnit,
    scheduler: Scheduler,
    ofType: Class<out Throwable> = Throwable::class.java,
): Observable<T> = retryWhen { errors ->
    var attempt = 0
    errors.flatMap { error ->
        if (ofType.isInstance(error) && attempt++ < count) {
            Observable.timer(delay, timeUnit, scheduler)
        } else {
            Observable.error(error)
        }
    }
}

fun <T> Single<T>.retryAdvanced(
    retryCount: Int,
    delay: Long,
    timeUnit: TimeUnit,
    scheduler: Scheduler,
    type: Class<out Throwable> = Throwable::class.java,
): Single<T> = toObservable().retryAdvanced(retryCount, delay, timeUnit, scheduler, type).singleOrError()

/**
 * When the backend asks for a new To-Do sync token, drops the stored one, fetches a new one and
 * subscribes again, once.
 */
fun <T> Observable<T>.retryOnSyncTokenExpired(): Observable<T> = retryWhen { errors ->
    var retried = false
    errors.flatMap { error ->
        if (error is SyncTokenRequiredException && !retried) {
            retried = true
            ToDoTokenManager.writeSyncToken("")
            ToDoTokenManager.getValidToken()
        } else {
            Observable.error(error)
        }
    }
}
