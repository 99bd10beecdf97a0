package com.dalsaLix.storage.domain.model.referral

/** Thrown when a referral call is refused with an API code. */
class ReferralRefusedException(
    val apiCode: String,
) : Exception("referral call refused: $apiCode")
