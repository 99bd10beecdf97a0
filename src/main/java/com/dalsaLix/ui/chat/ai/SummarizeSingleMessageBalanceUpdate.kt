/*
 * Mapping step for flatMap that ignores the incoming balance value and emits the stored result
 * once.
 */
package com.dalsaLix.ui.chat.ai

import io.reactivex.Observable
import io.reactivex.ObservableSource

class SummarizeSingleMessageBalanceUpdate(
    private val result: Any,
) : (Float) -> ObservableSource<Any> {
    override fun invoke(it: Float): ObservableSource<Any> =
        Observable.just(result)
}
