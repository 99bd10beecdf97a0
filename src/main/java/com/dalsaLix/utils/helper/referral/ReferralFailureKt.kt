@file:JvmName("ReferralFailureKt")

package com.dalsaLix.utils.helper.referral

import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.model.referral.ReferralRefusedException

// The API code of a refusal from the referral service, if there is one.
fun ErrorModel.apiCode(): String? =
    (originThrowable as? ReferralRefusedException)?.apiCode
