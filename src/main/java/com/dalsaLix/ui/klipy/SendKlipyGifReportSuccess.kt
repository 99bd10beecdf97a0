/*
 * Accepts any Result and ignores it, so success triggers nothing.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.model.Result

class SendKlipyGifReportSuccess : (Result<*>) -> Unit {
    override fun invoke(result: Result<*>) {
    }
}
