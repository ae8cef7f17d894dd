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

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    // Whether the request location is in the EEA or unknown: a stand-in cannot locate, so unknown.
    public boolean e() {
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
