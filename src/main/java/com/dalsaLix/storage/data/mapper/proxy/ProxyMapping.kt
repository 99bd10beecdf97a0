/*
 * Turns proxy node responses into domain values: private nodes become grants, and public nodes
 * become plain record strings.
 */
package com.dalsaLix.storage.data.mapper.proxy

import com.dalsaLix.storage.data.network.model.response.proxy.PrivateNodesResponse
import com.dalsaLix.storage.data.network.model.response.proxy.PublicNodesResponse
import com.dalsaLix.storage.domain.model.proxy.PrivateNodeGrant

/**
 * Nodes whose record is blank are dropped; the records that remain are trimmed, while grant id and
 * expiry pass through unchanged.
 */
fun PrivateNodesResponse.mapToDomain(): List<PrivateNodeGrant> {
    return nodes
        .filter { it.record.isNotBlank() }
        .map { PrivateNodeGrant(it.grantId, it.record.trim(), it.expiresAt) }
}

/**
 * Maps the public node records, trimming them and dropping any blank entry.
 */
fun PublicNodesResponse.mapToDomain(): List<String> {
    return records.map(String::trim).filter(String::isNotEmpty)
}
