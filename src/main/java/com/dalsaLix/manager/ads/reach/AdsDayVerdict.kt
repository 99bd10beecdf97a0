/*
 * Builds one AdsDayReport from the day's AdsDayFacts. status picks a single outcome by priority,
 * cause adds the detail that fits that outcome, and the remaining fields turn counts and durations
 * into buckets. Any fact that is missing is replaced by a fixed fallback string such as "none",
 * "never" or "zero".
 */
package com.dalsaLix.manager.ads.reach

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsBuckets
import com.dalsaLix.storage.domain.model.analytics.AdsDayReport

object AdsDayVerdict {

    fun report(facts: AdsDayFacts): AdsDayReport {
        val status = status(facts)
        return AdsDayReport(
            status,
            "$status:${cause(status, facts)}",
            facts.day,
            facts.readiness ?: "no_demand",
            dominantErrorClass(facts) ?: "none",
            facts.slotRequests.mostFrequent() ?: "none",
            if (facts.hadCasImpression) {
                // A Cas impression overrides both platform facts; otherwise the first impression
                // platform wins over the last load platform.
                AdsProvider.AdsProviderCas.rawName
            } else {
                facts.firstImpressionPlatform ?: facts.lastLoadPlatform ?: "none"
            },
            if (facts.hadUi) {
                AdsAnalyticsBuckets.adAgeBucket(facts.uiMs)
            } else {
                "zero"
            },
            facts.startBucket ?: "never",
            if (facts.impressions > 0) {
                AdsAnalyticsBuckets.impressionRankBucket(facts.impressions)
            } else {
                "none"
            },
            facts.hadVpn,
            !facts.hadOfflineError
        )
    }

    /** The first matching branch decides the day's status. */
    fun status(facts: AdsDayFacts): String = when {
        // Because impressions are checked first, a day with one impression and an ad-free check
        // still reports "shown".
        facts.impressions > 0 -> "shown"
        facts.adFreeCheck != null && facts.adFreeCheck != "none" ->
            "ad_free"
        facts.hadDelivery -> "not_shown"
        facts.hadDemand -> "no_fill"
        facts.lastRule != null -> "no_request"
        // UI with ads started but none of the checks above is "no_slot"; UI without a start falls
        // through to "not_started".
        facts.adsStarted && facts.hadUi -> "no_slot"
        facts.hadUi -> "not_started"
        else -> "no_ui"
    }

    private fun cause(status: String, facts: AdsDayFacts): String = when (status) {
        "ad_free" -> facts.adFreeCheck ?: "unknown"
        "shown" -> "ok"
        "no_request" -> facts.lastRule ?: "unknown"
        "not_started" -> facts.lastStartBlock ?: "unknown"
        "not_shown" -> facts.deliveryFate ?: "not_bound"
        "no_fill" -> dominantErrorClass(facts)
            ?: facts.lastNoAttempt
            ?: "no_error"
        "no_slot" -> if (facts.chatsListOpened) {
            facts.lastGate ?: "unknown"
        } else {
            "chats_list_not_opened"
        }
        else -> "background"
    }

    /**
     * The last Cas error class if there is one, otherwise the most frequent error class.
     */
    private fun dominantErrorClass(facts: AdsDayFacts): String? =
        facts.lastCasErrorClass ?: facts.errorClasses.mostFrequent()

    /** Highest positive count wins; ties go to the smallest key. */
    private fun Map<String, Int>.mostFrequent(): String? = entries
        .filter { it.value > 0 }
        .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key })
        ?.key
}
