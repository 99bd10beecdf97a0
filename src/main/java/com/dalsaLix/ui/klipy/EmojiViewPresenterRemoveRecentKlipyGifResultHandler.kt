/*
 * Passes the result's data to the callback only when that data equals true.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result

class EmojiViewPresenterRemoveRecentKlipyGifResultHandler(
    private val callback: Callbacks.Callback1<Boolean>
): Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
        // Any other data, including false or null, skips the callback, so the callback only ever
        // receives true.
        if (result.data == true) callback.invoke(result.data as Boolean)
    }
}
