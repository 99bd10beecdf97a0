/*
 * Takes an alternative-payment update result and only acts on Result.Error, logging its message
 * through the helper's tagged logger when logs are enabled.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway

class AiChatHelperAltPaymentUpdateHandler : (Any) -> Unit {
    override fun invoke(result: Any) {
        // Anything that is not a Result throws ClassCastException here.
        val r = result as Result<*>
        if (r is Result.Error) {
            val taggedTimber = AiChatHelper.taggedTimber
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} update alt payment data error: ${r.error.errorMessage}")
            }
        }
    }
}
