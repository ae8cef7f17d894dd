// Stand-in for Google's consent SDK, which no registry serves.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED
}
