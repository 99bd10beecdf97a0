/*
 * Maps a Result holding a KlipyAd to one holding its mapToTelegramCache form, rebuilds an Error
 * with the same error, and returns any other Result unchanged.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.mapper.klipy.mapToTelegramCache
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.klipy.KlipyAd

class EmojiViewPresenterLoadKlipyAdMapSuccess : Function1<Result<*>, Any?> {
    override fun invoke(result: Result<*>): Any? {
        // Success with null data stays a Success of null, since the safe call skips mapping.
        return when (result) {
            is Result.Success<*> -> Result.success((result.data as KlipyAd?)?.mapToTelegramCache())
            is Result.Error -> Result.error(result.error)
            else -> result
        }
    }
}
