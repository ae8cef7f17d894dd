// Stand-in for Google's consent SDK, which no registry serves.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Ignores publisherIds and reports the stored status at once, never failing; the SDK fetches
     * it from the network first.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    // A stand-in cannot locate: unknown.
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("status", consentStatus.name()).apply();
    }
}
