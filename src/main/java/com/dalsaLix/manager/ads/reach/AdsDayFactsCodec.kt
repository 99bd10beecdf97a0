/*
 * Converts AdsDayFacts to and from a flat JSON string with short keys, so that a value written by
 * encode reads back through decode with the same fields. Both methods must use the same key names;
 * a key renamed on only one side would decode as its default.
 */
package com.dalsaLix.manager.ads.reach

import org.json.JSONObject

/** JSON encoding and decoding of [AdsDayFacts]. */
object AdsDayFactsCodec {

    /**
     * Nullable strings go through putOpt, which leaves the key out when the value is null, while
     * booleans, numbers and the two count maps are always written.
     */
    fun encode(facts: AdsDayFacts): String = JSONObject().apply {
        put("day", facts.day)
        put("ui", facts.hadUi)
        put("ui_ms", facts.uiMs)
        put("started", facts.adsStarted)
        putOpt("start_bucket", facts.startBucket)
        putOpt("start_block", facts.lastStartBlock)
        putOpt("ad_free", facts.adFreeCheck)
        put("chats_list", facts.chatsListOpened)
        putOpt("gate", facts.lastGate)
        put("requests", JSONObject(facts.slotRequests))
        put("demand", facts.hadDemand)
        putOpt("rule", facts.lastRule)
        putOpt("readiness", facts.readiness)
        put("delivery", facts.hadDelivery)
        putOpt("delivery_fate", facts.deliveryFate)
        put("impressions", facts.impressions)
        put("cas_impression", facts.hadCasImpression)
        putOpt("first_platform", facts.firstImpressionPlatform)
        putOpt("load_platform", facts.lastLoadPlatform)
        put("errors", JSONObject(facts.errorClasses))
        putOpt("cas_error", facts.lastCasErrorClass)
        putOpt("no_attempt", facts.lastNoAttempt)
        put("offline", facts.hadOfflineError)
        put("vpn", facts.hadVpn)
        putOpt("partial_status", facts.lastPartialStatus)
        put("partials", facts.partialCount)
    }.toString()

    /**
     * Throws JSONException if raw is not a JSON object or lacks "day"; any other missing key falls
     * back to false, 0, null or an empty map, which match the data class defaults.
     */
    fun decode(raw: String): AdsDayFacts {
        val o = JSONObject(raw)
        fun counts(key: String): Map<String, Int> {
            // A missing or non-object entry yields an empty map, and a count that is not numeric
            // reads as 0 through optInt.
            val j = o.optJSONObject(key) ?: return emptyMap()
            return j.keys().asSequence().associateWith { k -> j.optInt(k) }
        }
        // The isNull check makes an explicit JSON null read back as null, the same as an absent
        // key, without going through getString.
        fun s(key: String): String? = if (o.has(key) && !o.isNull(key)) o.getString(key) else null
        return AdsDayFacts(
            day = o.getString("day"),
            hadUi = o.optBoolean("ui"),
            uiMs = o.optLong("ui_ms"),
            adsStarted = o.optBoolean("started"),
            startBucket = s("start_bucket"),
            lastStartBlock = s("start_block"),
            adFreeCheck = s("ad_free"),
            chatsListOpened = o.optBoolean("chats_list"),
            lastGate = s("gate"),
            slotRequests = counts("requests"),
            hadDemand = o.optBoolean("demand"),
            lastRule = s("rule"),
            readiness = s("readiness"),
            hadDelivery = o.optBoolean("delivery"),
            deliveryFate = s("delivery_fate"),
            impressions = o.optInt("impressions"),
            hadCasImpression = o.optBoolean("cas_impression"),
            firstImpressionPlatform = s("first_platform"),
            lastLoadPlatform = s("load_platform"),
            errorClasses = counts("errors"),
            lastCasErrorClass = s("cas_error"),
            lastNoAttempt = s("no_attempt"),
            hadOfflineError = o.optBoolean("offline"),
            hadVpn = o.optBoolean("vpn"),
            lastPartialStatus = s("partial_status"),
            partialCount = o.optInt("partials"),
        )
    }
}
