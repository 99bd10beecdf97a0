package com.dalsaLix.storage.domain.model.advertisement

import com.dalsaLix.storage.domain.storage.PreferenceHelper

/** No integrity proof can be given now (or the debug switch forces it): rewards are claimed through the webhook. */
fun isWebhookOnlyMode(preferenceHelper: PreferenceHelper): Boolean =
    preferenceHelper.isForceWebhookOnlyDebug ||
        (preferenceHelper.hardwareAttestationStatus.isWebhookOnly && !preferenceHelper.isPlayIntegrityReady)

@JvmName("isWebhookOnlyModeOf")
fun PreferenceHelper.isWebhookOnlyMode(): Boolean = isWebhookOnlyMode(this)
