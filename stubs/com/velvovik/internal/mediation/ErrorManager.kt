// Stand-in for the CAS mediation SDK's ErrorManager: the manager returned when the SDK cannot
// start (a secondary process, an empty CAS ID); it loads nothing.
package com.velvovik.internal.mediation

import com.cleversolutions.ads.MediationManager

class ErrorManager(override val managerID: String) : MediationManager
