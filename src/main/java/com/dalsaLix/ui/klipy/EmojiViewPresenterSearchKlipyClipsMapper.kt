/*
 * Turns a Result holding a KlipyMemesPage into a Result holding that page's mapToTelegramCache
 * form; an Error is rebuilt around the same error, and any other Result is returned unchanged.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.mapper.klipy.mapToTelegramCache
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage

class EmojiViewPresenterSearchKlipyClipsMapper: Function1<Result<*>, Result<*>> {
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
