/*
 * These helpers turn errors into user-facing text and classify them. A network issue is recognised
 * either from an ErrorModel status or from its wrapped throwable being an IOException or
 * TimeoutException.
 */
package com.dalsaLix.utils.extentions.common

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.telegram.messenger.R
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 * A generic localized error string is used when the throwable has no localized message.
 */
fun Throwable.showToast() {
    (this.localizedMessage ?: telegramString(R.string.ErrorOccurred)).let {
        toast(it)
    }
}

fun Throwable.getMessage(resourceManager: ResourceManager): String =
    message ?: resourceManager.getString(R.string.common_error_unexpected)

fun ErrorModel.isNetworkIssue(): Boolean {
    if (status == ApiErrorHandler.ErrorStatus.NO_CONNECTION ||
        status == ApiErrorHandler.ErrorStatus.TIMEOUT ||
        originThrowable?.isNetworkIssue() == true
    ) {
        return true
    }

    return false
}

fun Throwable.isNetworkIssue(): Boolean {
    return this is IOException || this is TimeoutException
}
