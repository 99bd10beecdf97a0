// Stand-in for the CAS ads SDK's MediationManager: the manager of one CAS ID.
package com.cleversolutions.ads

interface MediationManager {
    val managerID: String
}
