package com.dalsaLix.storage.data.network.handlers

import com.dalsaLix.storage.data.network.model.error.ErrorModel

interface ErrorHandler<T> {
    fun handleError(error: T): ErrorModel
}
