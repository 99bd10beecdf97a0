/*
 * Flattens a network health snapshot into a report request. General fields are copied across
 * unchanged. The ads list is split into four fixed providers, yandex, applovin, ime and cas, each
 * reported by its entry's shown, state and agoH values. A provider not in the list is given an
 * entry built with shown 0, state "absent" and hoursAgo -1. Entries for any other provider name
 * are not sent.
 */
package com.dalsaLix.storage.data.mapper.nethealth

import com.dalsaLix.storage.data.network.model.request.nethealth.NetHealthReportRequest
import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsEntry
import com.dalsaLix.storage.domain.model.nethealth.NetHealthSnapshot

/** Maps the snapshot to the report request, one explicit field per request parameter. */
internal fun NetHealthSnapshot.mapToRequest(): NetHealthReportRequest {
    // Each lookup is an exact, case-sensitive match on the provider name and takes the first
    // matching entry, so later duplicates are ignored.
    val yandex = adsEntry("yandex")
    val applovin = adsEntry("applovin")
    val ime = adsEntry("ime")
    val cas = adsEntry("cas")
    return NetHealthReportRequest(
        countryIso = countryIso,
        vpn = vpn,
        mtproto = mtproto,
        gaReach = gaReach,
        gmsAvailable = gmsAvailable,
        rcAgeSeconds = rcAgeSeconds,
        rcSource = rcSource,
        backendLatencyMs = backendLatencyMs,
        backendOkAgoH = backendOkAgoH,
        backendHost = backendHost,
        lastBackendError = lastBackendError,
        failureContext = failureContext,
        daysBlocked = daysBlocked,
        backendBlockedAgoH = backendBlockedAgoH,
        adsEligible = adsEligible,
        adsLastShownAgoH = adsLastShownAgoH,
        yandex = yandex.shown,
        yandexState = yandex.state,
        yandexAgoH = yandex.agoH,
        applovin = applovin.shown,
        applovinState = applovin.state,
        applovinAgoH = applovin.agoH,
        ime = ime.shown,
        imeState = ime.state,
        imeAgoH = ime.agoH,
        cas = cas.shown,
        casState = cas.state,
        casAgoH = cas.agoH,
    )
}

// Providers missing from the snapshot are reported as absent with unknown age.
private fun NetHealthSnapshot.adsEntry(provider: String) =
    ads.firstOrNull { it.provider == provider }
        ?: NetHealthAdsEntry(provider, shown = 0, state = "absent", hoursAgo = -1)
