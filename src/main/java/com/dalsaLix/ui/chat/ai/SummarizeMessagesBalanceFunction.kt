/*
 * Mapping step that holds back a result until one balance value arrives, then passes the same
 * result on unchanged.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.utils.helper.AiChatHelper

import io.reactivex.Observable

/**
 *  Waits for the current AI balance, then emits the result.
 */
internal class SummarizeMessagesBalanceFunction(
    private val receiver: ChatAiPresenter
) : (Result<*>) -> Observable<Any> {
    override fun invoke(result: Result<*>): Observable<Any> {
        // Only the first balance is taken. An error or an empty source becomes 0f, and that value
        // is dropped, so the result is still emitted.
        return AiChatHelper.balanceObservable
            .firstOrError()
            .onErrorReturn { 0f }
            .toObservable()
            .flatMap { Observable.just(result) }
    }
}
