package com.dalsaLix.storage.domain.model.links

/**
 * Progress of the first-launch install attribution.
 */
enum class FirstLaunchAttribution { NOT_STARTED, PENDING, DONE }
