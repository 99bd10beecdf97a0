/*
 * Forwards a removal flag to the callback only when the result's data equals true.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result

class EmojiViewPresenterRemoveRecentKlipyClipResultHandler(
    private val callback: Callbacks.Callback1<Boolean>
): Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
        // False, null or a non-Boolean value leaves the callback uncalled, so the callback only
        // ever receives true.
        if (result.data == true) callback.invoke(result.data as Boolean)
    }
}
