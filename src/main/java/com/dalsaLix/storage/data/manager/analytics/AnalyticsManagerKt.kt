/*
 * Exposes the AnalyticsManager singleton under a short top-level name for Kotlin callers.
 */
package com.dalsaLix.storage.data.manager.analytics

val analytics: AnalyticsManager = AnalyticsManager
