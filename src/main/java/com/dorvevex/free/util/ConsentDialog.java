/*
 * Shows a consent dialog whose message lists the ad providers. Yes stores PERSONALIZED consent and
 * No stores NON_PERSONALIZED, then the caller's callback runs. Both buttons get their listener
 * from store, which differs only in the status it records.
 */
package com.dorvevex.free.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.dorvevex.free.R;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.List;

public class ConsentDialog {

    public static void show(Activity activity, List<AdProvider> providers, ConsentInformation consentInformation, Handler.Callback callback) {
        // Each provider name follows on its own line after the message text; an empty list leaves
        // only the message.
        StringBuilder message = new StringBuilder(activity.getString(R.string.consent_Message));
        for (AdProvider provider : providers) {
            message.append('\n').append(provider.getName());
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_Title)
                .setMessage(message)
                .setPositiveButton(R.string.consent_Yes, store(consentInformation, ConsentStatus.PERSONALIZED, callback))
                .setNegativeButton(R.string.consent_No, store(consentInformation, ConsentStatus.NON_PERSONALIZED, callback))
                .show();
    }

    /**
     * The status is saved before the callback runs, so the callback already sees the new consent
     * state; it receives an empty pooled Message, and its return value is ignored.
     */
    private static DialogInterface.OnClickListener store(final ConsentInformation consentInformation, final ConsentStatus consentStatus, final Handler.Callback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                consentInformation.setConsentStatus(consentStatus);
                callback.handleMessage(Message.obtain());
            }
        };
    }
}
