/*
 * Adapts a Play services Task to an RxJava Single. The listeners are attached when the Single is
 * subscribed, a non-null result becomes success, and failure, cancellation and a null result
 * become errors.
 */
package com.dalsaLix.storage.data.utils.extentions

import com.google.android.gms.tasks.Task
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.concurrent.CancellationException

fun <T> Task<T>.asSingleTask(): Single<T> {
    return Single.create { subscriber: SingleEmitter<T> ->
        addOnFailureListener {
            if (!subscriber.isDisposed) {
                subscriber.onError(it)
            }
        }
        addOnSuccessListener {
            // RxJava rejects null emissions, so a null success is reported as an
            // IllegalStateException instead.
            if (it == null) {
                if (!subscriber.isDisposed) {
                    subscriber.onError(IllegalStateException("Observables can't emit null values"))
                }
            } else {
                subscriber.onSuccess(it)
            }
        }
        addOnCanceledListener {
            if (!subscriber.isDisposed) {
                subscriber.onError(CancellationException("Task was cancelled"))
            }
        }
    }
}
