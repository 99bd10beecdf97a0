// Stand-in for the CAS mediation SDK's MediationNativeAdContent: a network's own native ad object.
package com.velvovik.mediation;

public abstract class MediationNativeAdContent {
}
