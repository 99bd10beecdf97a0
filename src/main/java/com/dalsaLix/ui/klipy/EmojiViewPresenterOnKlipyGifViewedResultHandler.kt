/*
 * Accepts a Result and ignores it, so invoking it has no effect.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.model.Result

class EmojiViewPresenterOnKlipyGifViewedResultHandler: Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
    }
}
