package com.dalsaLix.storage.domain.model.advertisement

/** How far the device's hardware key attestation got. */
enum class HardwareAttestationStatus {
    NOT_INITIALIZED,
    ATTESTED_STRONGBOX,
    ATTESTED_TEE,
    HARDWARE_KEY_ONLY,
    UNSUPPORTED,
}
