/*
 * Casts the untyped value to Result and gives the data of a Success to the callback; Error and any
 * other Result leave the callback uncalled.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result
import org.telegram.tgnet.TLRPC

class EmojiViewPresenterLoadKlipyRecentClipsSuccessHandler(
    private val callback: Callbacks.Callback1<TLRPC.TL_klipyMemesPage>
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        return invoke_2(value)
    }

    fun invoke_2(value: Any?) {
        // Anything that is not a Result throws ClassCastException here.
        val result = value as Result<*>
        when (result) {
            is Result.Success<*> -> {
                // The non-nullable cast throws on null or wrongly typed data, so the callback only
                // ever gets a real page.
                callback(result.data as TLRPC.TL_klipyMemesPage)
            }
            else -> {
                // No action required.
            }
        }
    }
}
