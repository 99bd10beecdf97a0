package com.dalsaLix.billing

import com.android.billingclient.api.BillingResult

/**
 * A store answer that is reported as an error: the step that failed, and the store's result.
 */
class BillingResponseException(
    message: String,
    val billingResult: BillingResult,
) : Exception("$message | code: ${billingResult.responseCode}, message: ${billingResult.debugMessage}")
