/*
 * Receives a Result and ignores it, so calling it has no effect.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.model.Result

class EmojiViewPresenterOnKlipyGifSentResultHandler: Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
    }
}
