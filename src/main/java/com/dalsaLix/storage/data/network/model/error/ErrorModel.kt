/*
 * Holds a data-layer failure. The secondary constructors fill the message from the throwable, and
 * getMessage picks display text by falling back from a string resource to the message, then to a
 * generic error.
 */
package com.dalsaLix.storage.data.network.model.error

import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.telegram.messenger.R

/**
 * What went wrong in a data-layer call: the server's message and code, the status it maps to, and
 * the throwable behind it.
 */
data class ErrorModel(
    val message: String? = null,
    val throwable: Throwable? = null,
    val status: IErrorStatus? = null,
    val messageResId: Int? = null,
    val code: String? = null,
    val statusName: String? = null,
) {
    constructor(status: IErrorStatus) : this(null, null, status)

    constructor(throwable: Throwable) : this(throwable.message, throwable)

    constructor(status: IErrorStatus, throwable: Throwable?) : this(throwable?.message, throwable, status)

    val originThrowable: Throwable?
        get() = throwable

    /**
     * Covers models built with a null message but a throwable present.
     */
    val errorMessage: String?
        get() = message ?: throwable?.message

    /**
     * JvmName renames the getter so that on the JVM it does not clash with the
     * isNoConnectionStatus() function below.
     */
    @get:JvmName("noConnectionStatus")
    val isNoConnectionStatus: Boolean
        get() = status == ApiErrorHandler.ErrorStatus.NO_CONNECTION

    fun isNoConnectionStatus(): Boolean = isNoConnectionStatus

    fun getMessage(resourceManager: ResourceManager): String =
        messageResId?.let { resourceManager.getString(it) }
            ?: errorMessage
            ?: resourceManager.getString(R.string.common_error_unexpected)
}
