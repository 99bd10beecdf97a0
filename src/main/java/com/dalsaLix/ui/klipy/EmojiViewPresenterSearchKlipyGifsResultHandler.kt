/*
 * Passes a successful result's page to the callback.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result
import org.telegram.tgnet.TLRPC

class EmojiViewPresenterSearchKlipyGifsResultHandler(
    private val callback: Callbacks.Callback1<TLRPC.TL_klipyMemesPage>
): Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
        // Data is cast to TL_klipyMemesPage, and any result that is not a Success is dropped
        // without calling the callback.
        if (result is Result.Success) callback.invoke(result.data as TLRPC.TL_klipyMemesPage)
    }
}
