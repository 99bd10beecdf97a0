package com.dalsaLix.storage.domain.model.advertisement

/** How far the device's hardware key attestation got. */
enum class HardwareAttestationStatus {
    NOT_INITIALIZED,
    ATTESTED_STRONGBOX,
    ATTESTED_TEE,
    HARDWARE_KEY_ONLY,
    UNSUPPORTED;

    /** The hardware key proves itself to the backend. */
    val canProveAttestation: Boolean get() = this == ATTESTED_STRONGBOX || this == ATTESTED_TEE

    /** Checked, and no hardware proof: rewards go through the webhook unless Play Integrity answers. */
    val isWebhookOnly: Boolean get() = this == HARDWARE_KEY_ONLY || this == UNSUPPORTED
}
