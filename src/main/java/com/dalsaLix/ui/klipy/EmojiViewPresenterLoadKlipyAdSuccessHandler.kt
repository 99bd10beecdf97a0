/*
 * Casts an untyped value to Result and reports it to the callback: a Success passes its data, an
 * Error passes null, and any other Result is ignored.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result
import org.telegram.tgnet.TLRPC

class EmojiViewPresenterLoadKlipyAdSuccessHandler(
    private val callback: Callbacks.Callback1<TLRPC.TL_klipyAd?>
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        return invoke_2(value)
    }

    fun invoke_2(value: Any?) {
        // A value that is not a Result throws ClassCastException here.
        val result = value as Result<*>
        when (result) {
            is Result.Success<*> -> {
                // The nullable cast lets null data through as a null call, which the callback
                // cannot tell apart from the Error case below.
                callback(result.data as TLRPC.TL_klipyAd?)
            }
            is Result.Error -> {
                // Only this handler answers an Error at all; the page handlers here ignore it, so
                // here the callback runs for both outcomes.
                callback(null)
            }
            else -> {
                // No action required.
            }
        }
    }
}
