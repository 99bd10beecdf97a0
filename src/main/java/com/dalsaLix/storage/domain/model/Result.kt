package com.dalsaLix.storage.domain.model

import com.dalsaLix.storage.data.network.model.error.ErrorModel

/**
 * Outcome of a data-layer call: the data, the error that stopped it, or a call still in flight.
 */
sealed class Result<out T> {
    /** The data of a success, else null. */
    open val data: T?
        get() = null

    /** The error of a failure, else null. */
    open val error: ErrorModel?
        get() = null

    data class Success<out T>(override val data: T) : Result<T>()

    data class Error<out T>(override val error: ErrorModel) : Result<T>()

    object Loading : Result<Nothing>()

    fun isSuccess(): Boolean = this is Success

    fun isError(): Boolean = this is Error

    fun isLoading(): Boolean = this is Loading

    fun getOrNull(): T? = data

    companion object {
        fun <T> success(data: T): Result<T> = Success(data)

        fun <T> error(error: ErrorModel): Result<T> = Error(error)

        fun <T> loading(): Result<T> = Loading
    }
}
