/*
 * Maps a successful KlipyMemesPage result to a new success result holding mapToTelegramCache's
 * output; an Error is rebuilt with its original error, and any other result passes through
 * untouched.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.mapper.klipy.mapToTelegramCache
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage

class EmojiViewPresenterSearchKlipyGifsMapper: Function1<Result<*>, Result<*>> {
    override fun invoke(result: Result<*>): Result<*> {
        return when (result) {
            is Result.Success -> {
                (result.data as KlipyMemesPage?)?.mapToTelegramCache().run {
                    Result.success(this)
                }
            }
            is Result.Error -> {
                Result.error<Any?>(result.error)
            }
            else -> result
        }
    }
}
