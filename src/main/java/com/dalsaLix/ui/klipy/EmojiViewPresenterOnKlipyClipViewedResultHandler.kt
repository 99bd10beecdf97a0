/*
 * Takes a Result and does nothing with it, so calling it has no effect.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.model.Result

class EmojiViewPresenterOnKlipyClipViewedResultHandler: Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
    }
}
