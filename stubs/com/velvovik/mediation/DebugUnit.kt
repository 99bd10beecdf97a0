// Stand-in for the CAS mediation SDK's DebugUnit: anything that writes tagged debug logs
// (the first commit's DebugUnit.kt holds the log functions).
package com.velvovik.mediation

interface DebugUnit {
    val logTag: String
}
