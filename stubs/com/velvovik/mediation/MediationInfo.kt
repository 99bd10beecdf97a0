// Stand-in for the CAS mediation SDK's MediationInfo: a network unit with its parameters.
package com.velvovik.mediation

import com.velvovik.mediation.core.MediationParameters

interface MediationInfo : MediationParameters
