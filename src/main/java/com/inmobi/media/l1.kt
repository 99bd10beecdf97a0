/*
 * Builds an event map from source.b with se0.a, adds a "networkType" entry from ud.o(), and passes
 * the map to ge0.a under the name "AdLoadCalled".
 */
package com.inmobi.media

import kotlinx.coroutines.CoroutineScope

class l1(val source: s1) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val eventMap = se0.a(source.b)
        eventMap["networkType"] = ud.o()
        ge0.a("AdLoadCalled", eventMap)
    }
}
