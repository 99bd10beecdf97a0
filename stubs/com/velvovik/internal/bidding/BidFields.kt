// Stand-in for the CAS mediation SDK's BidFields, written from its caller (CasBidSource): writes
// name and value pairs into a bid request.
package com.velvovik.internal.bidding

import com.velvovik.internal.EventParams

object BidFields {
    /** [pairs] alternate names and Int or String values, such as "pos", 7, "topframe", 1. */
    @JvmStatic
    fun writeFields(params: EventParams, vararg pairs: Any) {
        for (i in 0 until pairs.size - 1 step 2) {
            params.key(pairs[i].toString())
            when (val v = pairs[i + 1]) {
                is Int -> params.value(v)
                is Long -> params.value(v)
                is Double -> params.value(v)
                else -> params.value(v.toString())
            }
        }
    }
}
