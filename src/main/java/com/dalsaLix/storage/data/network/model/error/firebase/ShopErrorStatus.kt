/*
 * Four IErrorStatus constants; each is a single instance, so equality checks can use ==.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class ShopErrorStatus : IErrorStatus {
    PAYMENT_METHOD_UNAVAILABLE,
    INVALID_SELECTION,
    RECIPIENT_INVALID,
    RECIPIENT_HAS_PREMIUM
}
