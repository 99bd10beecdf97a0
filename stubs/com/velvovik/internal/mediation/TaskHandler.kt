// Stand-in for the CAS mediation SDK's TaskHandler: what loads a group of units and keeps the best
// one it has cached.
package com.velvovik.internal.mediation

import com.velvovik.internal.mediation.core.CoreUnit

interface TaskHandler {
    fun getBestCachedUnit(): CoreUnit?
}
