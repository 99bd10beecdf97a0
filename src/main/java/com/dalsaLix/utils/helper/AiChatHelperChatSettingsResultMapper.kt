/*
 * Converts a Result into a stream: Success is passed through as one item, Error is raised as a
 * stream error from its message, and other Results complete empty.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable
import io.reactivex.ObservableSource

class AiChatHelperChatSettingsResultMapper : (Result<*>) -> ObservableSource<*> {
    override fun invoke(result: Result<*>): ObservableSource<*> {
        return when (result) {
            is Result.Success -> Observable.just(result)
            is Result.Error -> Observable.error<Result<*>>(Throwable(result.error.errorMessage))
            else -> Observable.empty<Result<*>>()
        }
    }
}
