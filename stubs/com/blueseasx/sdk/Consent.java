// Stand-in for the BlueSea (blueseasx) ad SDK's Consent: the privacy laws a user's consent is given for.
package com.blueseasx.sdk;

public enum Consent {
    GDPR, CCPA, COPPA
}
