package com.dalsaLix.domain.styled_profiles

import com.google.common.hash.BloomFilter
import com.google.common.hash.Funnels
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * The styled profiles list as the backend publishes it: a Guava Bloom filter of user ids in its
 * serialized form (strategy byte, hash count, then the bit array).
 */
object StyledProfilesBloom {

    /** The filter in bytes, or null when they are not a readable filter. */
    fun parse(bytes: ByteArray): BloomFilter<Long>? =
        try {
            BloomFilter.readFrom(ByteArrayInputStream(bytes), Funnels.longFunnel())
        } catch (e: IOException) {
            null
        }
}
