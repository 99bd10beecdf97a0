/*
 * Maps Maticoo load and display errors to mediation codes: not initialized, a bad key or
 * placement, no fill and not ready each get a code; anything else gets code 0.
 */
package com.velvovik.adapters.maticoo

import com.cleversolutions.ads.AdError
import com.zmaticoo.sdk.flow.model.ComponentError

object MaticooErrorMapper {

    fun toAdError(e: ComponentError): AdError {
        return when (e.code) {
            ComponentError.NOT_INITIALIZED -> AdError(7, e.message)
            ComponentError.INVALID_APP_KEY, ComponentError.INVALID_PLACEMENT -> AdError(10, e.message)
            ComponentError.NO_FILL -> AdError(3, e.message)
            ComponentError.NOT_READY -> AdError(1, e.message)
            // Unmapped codes keep the SDK code in the message.
            else -> AdError(0, "${e.message} (c${e.code})")
        }
    }
}
