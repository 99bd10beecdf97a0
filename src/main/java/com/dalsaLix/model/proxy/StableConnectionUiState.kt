/*
 * Carries availability, the enabled flag and the current status together.
 */
package com.dalsaLix.model.proxy

data class StableConnectionUiState(
    val isAvailable: Boolean,
    val isEnabled: Boolean,
    val status: StableConnectionStatus,
)
