// Stand-in for the CAS mediation SDK's MediationSingleAdBase: a network ad that is its own loader.
package com.velvovik.mediation.core;

public abstract class MediationSingleAdBase extends MediationAdBase {
}
