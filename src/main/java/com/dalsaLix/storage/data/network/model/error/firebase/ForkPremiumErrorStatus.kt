/*
 * Three IErrorStatus constants; reordering them changes their ordinals and compareTo results.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class ForkPremiumErrorStatus : IErrorStatus {
    PREMIUM_SUBSCRIPTION_REQUIRED,
    ERR_DEMO_PREMIUM_COOLDOWN,
    ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED
}
