/*
 * Three verdict levels that NetworkVerdictBook records for each network.
 */
package com.dalsaLix.storage.domain.model.connection

enum class NetworkVerdictKind {
    OK,

    SUSPECT,

    BLOCK
}
