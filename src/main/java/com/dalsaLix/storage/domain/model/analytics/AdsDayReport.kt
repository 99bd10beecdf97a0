/*
 * Holds one day's ads summary as preformatted strings and two flags, which the day events expand
 * into separate analytics properties.
 */
package com.dalsaLix.storage.domain.model.analytics

data class AdsDayReport(
    val status: String,
    val reason: String,
    val day: String,
    val readiness: String,
    val errorClass: String,
    val placement: String,
    val platform: String,
    val uiTimeBucket: String,
    val startDurationBucket: String,
    val impressionsBucket: String,
    val isVpnSeen: Boolean,
    val isInternetAvailable: Boolean,
)
