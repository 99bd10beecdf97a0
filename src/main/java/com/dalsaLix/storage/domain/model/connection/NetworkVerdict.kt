package com.dalsaLix.storage.domain.model.connection

import kotlinx.serialization.Serializable

/**
 * Вердикт о сети: вид [kind] и момент [at], когда он вынесен.
 */
@Serializable
class NetworkVerdict(
    val kind: NetworkVerdictKind,
    val at: Long,
) {
    /**
     * This is a plain class, so equality over kind and at is written by hand; keep hashCode in
     * step with it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetworkVerdict) return false
        return kind == other.kind && at == other.at
    }

    override fun hashCode(): Int = 31 * kind.hashCode() + at.hashCode()

    override fun toString(): String = "NetworkVerdict(kind=$kind, at=$at)"
}
